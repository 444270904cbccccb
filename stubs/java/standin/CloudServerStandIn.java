package standin;

import static standin.DsrcReaderStandIn.bin;
import static standin.DsrcReaderStandIn.concat;
import static standin.DsrcReaderStandIn.divKey;
import static standin.DsrcReaderStandIn.hex;
import static standin.DsrcReaderStandIn.label;
import static standin.DsrcReaderStandIn.mac;
import static standin.DsrcReaderStandIn.xor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannovio.etc.sdk.api.parking.cloud.xlapi.XLBizApiImpl;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * STAND-IN for the cloud payment key service that XLBizApiImpl calls (a key service, not rebuilt).
 * JDK HttpServer on the loopback address of the shipped xlapi.properties. It reads the multipart
 * form, checks the sign with the shipped key, and answers the four calls from the request's own
 * fields and the "cloud" part of the reader data file: it decrypts the OBU's vehicle record and
 * checks its MAC (rule of DsrcReaderStandIn) before giving the vehicle of that OBU, gives its PSAM
 * slot and id, counts the consume serial up and makes MAC1 by the same rule as the stand-in PSAM,
 * and checks MAC2. A bad sign, an unknown OBU or a wrong MAC gets a non-zero code.
 */
public class CloudServerStandIn implements AutoCloseable {
    private final HttpServer server;
    private final JsonObject cloud;
    private final Properties settings = XLBizApiImpl.loadSettings();
    private final Gson gson = new Gson();
    private int consumeSerial;
    private final Map<String, byte[][]> pendingMac2 = new HashMap<>();
    public int requests;

    public CloudServerStandIn(JsonObject readerData) throws IOException {
        cloud = readerData.getAsJsonObject("cloud");
        consumeSerial = cloud.get("consumeSerial").getAsInt();
        URI uri = URI.create(settings.getProperty("server_url"));
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), this::handle);
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests++;
        Map<String, String> form = parseMultipart(exchange);
        JsonObject reply;
        String sign = XLBizApiImpl.sign(form.get("appid"), form.get("data"), form.get("versions"), settings.getProperty("key"));
        if (!settings.getProperty("appid").equals(form.get("appid")) || !sign.equals(form.get("sign"))) {
            reply = error("1001", "签名错误");
        } else {
            JsonObject data = JsonParser.parseString(form.get("data")).getAsJsonObject();
            reply = answer(data.get("biz_id").getAsString(), data.getAsJsonObject("params"));
        }
        byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JsonObject answer(String bizId, JsonObject p) {
        switch (bizId) {
            case XLBizApiImpl.BIZ_OBU_VEH_DECRYPT: {
                String obuId = p.get("obu_id").getAsString();
                JsonObject vehicle = cloud.getAsJsonObject("vehicles").getAsJsonObject(obuId);
                if (vehicle == null) {
                    return error("2001", "OBU不存在");
                }
                byte[] key = divKey(bin(cloud.get("vehicleKey").getAsString()), bin(obuId + p.get("issue").getAsString()));
                byte[] plain = xor(key, bin(p.get("secret_info").getAsString()));
                byte[] record = Arrays.copyOfRange(plain, 9, plain.length);
                // The SDK reads the record with an all-zero random.
                if (!Arrays.equals(mac(key, concat(new byte[8], record), 8), Arrays.copyOfRange(plain, 1, 9))) {
                    return error("2002", "车辆信息校验失败");
                }
                JsonObject data = vehicle.deepCopy();
                data.addProperty("phy_id", cloud.get("phyId").getAsString());
                data.addProperty("psam_id", cloud.get("psamId").getAsString());
                return ok(data);
            }
            case XLBizApiImpl.BIZ_GET_TERMINAL_INFO: {
                JsonObject data = new JsonObject();
                data.addProperty("phy_id", cloud.get("phyId").getAsString());
                data.addProperty("psam_id", cloud.get("psamId").getAsString());
                data.addProperty("serial_number", p.get("serial_number").getAsString());
                return ok(data);
            }
            case XLBizApiImpl.BIZ_GET_CONSUME_MAC: {
                byte[] cardKey = divKey(bin(cloud.get("purchaseKey").getAsString()), bin(p.get("trade_card").getAsString()));
                byte[] rand = bin(p.get("random").getAsString());
                byte[] serial = bin(p.get("trade_serial").getAsString());
                byte[] amount = GvConvertUtils.bigIntToBytes(Integer.parseInt(p.get("money").getAsString()));
                byte[] time = bin(p.get("trade_time").getAsString());
                // The SDK's cloud purchase uses the complex consume (type 09).
                byte[] mac1 = mac(cardKey, concat(label("MAC1"), rand, serial, amount, new byte[]{0x09}, time), 4);
                pendingMac2.put(p.get("serial_number").getAsString(),
                        new byte[][]{cardKey, concat(label("MAC2"), rand, serial, amount)});
                JsonObject data = new JsonObject();
                data.addProperty("consume_mac", hex(mac1));
                data.addProperty("consume_serial", String.format("%08X", ++consumeSerial));
                data.addProperty("phy_id", p.get("phy_id").getAsString());
                data.addProperty("psam_id", p.get("psam_id").getAsString());
                data.addProperty("serial_number", p.get("serial_number").getAsString());
                return ok(data);
            }
            case XLBizApiImpl.BIZ_VERIFY_CONSUME_MAC: {
                byte[][] pending = pendingMac2.remove(p.get("serial_number").getAsString());
                if (pending == null || !hex(mac(pending[0], pending[1], 4)).equals(p.get("verify_mac").getAsString())) {
                    return error("3001", "MAC2校验失败");
                }
                JsonObject data = new JsonObject();
                data.addProperty("serial_number", p.get("serial_number").getAsString());
                return ok(data);
            }
            default:
                return error("1002", "未知业务");
        }
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", "0");
        r.addProperty("msg", "成功");
        r.add("data", data);
        return r;
    }

    private static JsonObject error(String code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        return r;
    }

    /** Reads the text fields of a multipart/form-data body. */
    private static Map<String, String> parseMultipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        // The boundary is taken as all the text after boundary=, so a quoted boundary or a
        // parameter after it, both allowed by the multipart/form-data standard, gives a boundary
        // string that never occurs in the body, and then no field is found.
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        }
        Map<String, String> form = new HashMap<>();
        // String.split reads the boundary as a regular expression, so characters the multipart
        // standard allows in a boundary, such as '+', '.', '(' or '?', change what is matched; a
        // boundary of only letters, digits and '-' splits as the standard means.
        for (String part : buf.toString(StandardCharsets.UTF_8.name()).split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4);
            form.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return form;
    }
}
