package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the handset's DSRC reader (a device, not rebuilt): it answers the request frames
 * {@code 33 SN CTL LENlo LENhi DATA BCC} that the SDK's own channel classes send, with the replies
 * their parsers expect. Everything it answers (reader SN and version, the OBU and its ICC card, the
 * cards in the contact and PSAM slots, keys, balance) comes from the JSON data file it is given;
 * the cards keep the state a real card would (balance, serials, written files).
 *
 * <p>Crypto is not emulated. Every key, MAC, TAC and cipher answer follows one rule:
 * {@code H(x) = SHA-256(x)}; a diversified key is {@code H(master || factor)[0..16]}; a MAC of n
 * bytes is {@code H(key || data)[0..n]}; encryption and decryption XOR the data with the key
 * repeated. Purchase MACs use the card key {@code H(purchaseKey || cardId)[0..16]} (cardId: the
 * last 8 bytes of the 0015 card number): MAC1 over "MAC1" || rand || serial || amount || type ||
 * time, MAC2 over "MAC2" || rand || serial || amount, TAC over "TAC" || amount || type || terminal
 * || terminal serial || time. So consistent data passes the SDK's checks and tampered data fails.
 */
public class DsrcReaderStandIn {
    /** The data file shipped beside the stand-in. */
    public static final String DATA_FILE = "stubs/data/reader.json";
    static final Charset GBK = Charset.forName("GBK");

    private final JsonObject data;
    private String sn;
    private final String version;
    private boolean awake;
    private int power;
    private int channel;
    private int sleepTimeMs = -1;
    private final Map<Integer, Card> slots = new HashMap<>();
    private final Obu obu;
    private final Cpc cpc;
    private final Map<Integer, byte[]> mf1Blocks = new HashMap<>();
    private final Map<Integer, byte[]> mf1Keys = new HashMap<>();
    private final byte[] mf1Uid;
    private int mf1Sector = -1;
    private ByteArrayOutputStream image;
    private int imageBase;
    private int imageChecksum;
    private int segmentStart;
    private int segmentSize;
    private int segmentChecksum;
    private int segmentFill;
    private byte[] updatedImage;

    /** Commands seen, in order, as "C1A3", "C2:00A4..." or "C3A2:00A4...", for tests to inspect. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private boolean corruptNextReply;
    private boolean truncateNextReply;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public DsrcReaderStandIn(String dataFile) throws IOException {
        this(JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
                .getAsJsonObject());
    }

    public DsrcReaderStandIn(JsonObject data) {
        this.data = data;
        JsonObject reader = data.getAsJsonObject("reader");
        sn = reader.get("sn").getAsString();
        version = reader.get("version").getAsString();
        Map<String, Card> cards = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("cards").entrySet()) {
            cards.put(e.getKey(), new Card(e.getValue().getAsJsonObject()));
        }
        for (Map.Entry<String, JsonElement> e : reader.getAsJsonObject("slots").entrySet()) {
            slots.put(Integer.parseInt(e.getKey()), cards.get(e.getValue().getAsString()));
        }
        obu = data.has("obu") ? new Obu(data.getAsJsonObject("obu"), cards) : null;
        cpc = data.has("cpc") ? new Cpc(data.getAsJsonObject("cpc")) : null;
        JsonObject mf1 = data.has("mifare") ? data.getAsJsonObject("mifare") : new JsonObject();
        mf1Uid = mf1.has("uid") ? bin(mf1.get("uid").getAsString()) : new byte[0];
        for (Map.Entry<String, String> e : strings(mf1.getAsJsonObject("keysA")).entrySet()) {
            mf1Keys.put(Integer.parseInt(e.getKey()), bin(e.getValue()));
        }
        for (Map.Entry<String, String> e : strings(mf1.getAsJsonObject("blocks")).entrySet()) {
            mf1Blocks.put(Integer.parseInt(e.getKey()), bin(e.getValue()));
        }
    }

    public Cpc cpc() {
        return cpc;
    }

    /** The image the last complete firmware update left in the reader, or null. */
    public byte[] updatedImage() {
        return updatedImage;
    }

    /** A Mifare 1 block as the card holds it now (16 zero bytes if never written). */
    public byte[] mf1Block(int block) {
        return mf1Blocks.getOrDefault(block, new byte[16]);
    }

    public JsonObject data() {
        return data;
    }

    public Card slot(int slot) {
        return slots.get(slot);
    }

    public Obu obu() {
        return obu;
    }

    public boolean isAwake() {
        return awake;
    }

    public int power() {
        return power;
    }

    public int channel() {
        return channel;
    }

    /** Idle time before the reader sleeps, as set by C1 91; -1 until set. */
    public int sleepTimeMs() {
        return sleepTimeMs;
    }

    /** The next reply goes out with its BCC flipped. */
    public void corruptNextReply() {
        corruptNextReply = true;
    }

    /** The next reply goes out without its last bytes. */
    public void truncateNextReply() {
        truncateNextReply = true;
    }

    // ------------------------------------------------------------------------------------ frames

    /**
     * Takes request bytes as they arrive and returns the reply frames for every request completed
     * by them (empty while a request is still incomplete).
     */
    public synchronized byte[] receive(byte[] bytes, int off, int len) {
        pending.write(bytes, off, len);
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        byte[] buf = pending.toByteArray();
        int pos = 0;
        ByteArrayOutputStream field = new ByteArrayOutputStream();
        int consumed = 0;
        while (buf.length - pos >= 6) {
            if (buf[pos] != 0x33) {
                pos++;
                consumed = pos;
                continue;
            }
            int dataLen = (buf[pos + 3] & 0xFF) | ((buf[pos + 4] & 0xFF) << 8);
            if (buf.length - pos < dataLen + 6) {
                break;
            }
            byte sn = buf[pos + 1];
            field.write(buf, pos + 5, dataLen);
            pos += dataLen + 6;
            // A request split over several frames is complete when its own length is reached.
            byte[] request = field.toByteArray();
            if (requestComplete(request)) {
                byte[] reply = frame(sn, handle(request));
                replies.write(reply, 0, reply.length);
                field.reset();
                consumed = pos;
            }
        }
        pending.reset();
        pending.write(buf, consumed, buf.length - consumed);
        return replies.toByteArray();
    }

    private static boolean requestComplete(byte[] f) {
        int cmd = f.length > 0 ? f[0] & 0xFF : 0;
        if ((cmd == 0xC2 || cmd == 0xC5) && f.length >= 4) {
            return f.length >= 4 + u16le(f, 2);
        }
        if ((cmd == 0xC1 || cmd == 0xC3 || cmd == 0xC6) && f.length >= 3) {
            return f.length >= 3 + u16le(f, 1);
        }
        return true;
    }

    private byte[] frame(byte sn, byte[] field) {
        byte[] out = new byte[field.length + 6];
        out[0] = 0x33;
        out[1] = sn;
        out[2] = (byte) 0x80;
        out[3] = (byte) field.length;
        out[4] = (byte) (field.length >> 8);
        System.arraycopy(field, 0, out, 5, field.length);
        byte bcc = 0;
        for (int i = 1; i < out.length - 1; i++) {
            bcc ^= out[i];
        }
        out[out.length - 1] = bcc;
        if (corruptNextReply) {
            corruptNextReply = false;
            out[out.length - 1] ^= 0x01;
        }
        if (truncateNextReply) {
            truncateNextReply = false;
            out = Arrays.copyOf(out, out.length / 2);
        }
        return out;
    }

    /** Handles one request data field and returns the reply data field. */
    byte[] handle(byte[] f) {
        int cmd = f[0] & 0xFF;
        switch (cmd) {
            case 0xC1:
            case 0xC3:
            case 0xC6: {
                int sub = f[3] & 0xFF;
                byte[] params = Arrays.copyOfRange(f, 4, 3 + u16le(f, 1));
                log.add(String.format("%02X%02X", cmd, sub));
                Reply r = cmd == 0xC1 ? control(sub, params) : cmd == 0xC3 ? obuCommand(sub, params) : update(sub, params);
                return ctrlReply(cmd + 0x10, r.status, sub, r.data);
            }
            case 0xC2:
            case 0xC5: {
                int type = f[1] & 0xFF;
                byte[] tlv = Arrays.copyOfRange(f, 4, 4 + u16le(f, 2));
                List<byte[]> cmds = decomposeTlv(tlv);
                List<byte[]> rsps = new ArrayList<>();
                Card card = slots.get(type >> 4);
                for (byte[] apdu : cmds) {
                    log.add(String.format("%02X:%s", cmd, hex(apdu)));
                    if (cmd == 0xC5) {
                        rsps.add(mifare(apdu));
                    } else {
                        rsps.add(card == null ? sw(0x6A82) : card.apdu(apdu));
                    }
                }
                byte[] out = composeTlv(rsps);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(cmd + 0x10);
                boolean refused = cmd == 0xC5 && rsps.stream().anyMatch(r -> r[1] == (byte) 0xFF);
                b.write(card == null && cmd == 0xC2 ? GvSdkResult.CARD_NO_FIND.getCode()
                        : refused ? GvSdkResult.UNDEFINED_ERROR.getCode() : 0);
                b.write(type);
                b.write(out.length);
                b.write(out.length >> 8);
                b.write(out, 0, out.length);
                return b.toByteArray();
            }
            default:
                log.add(String.format("%02X?", cmd));
                return ctrlReply(0xD1, GvSdkResult.API_UNSUPPORTED.getCode(), 0, new byte[0]);
        }
    }

    static byte[] ctrlReply(int rspCmd, int status, int sub, byte[] data) {
        int len = 1 + data.length;
        byte[] out = new byte[4 + len];
        out[0] = (byte) rspCmd;
        out[1] = (byte) status;
        out[2] = (byte) len;
        out[3] = (byte) (len >> 8);
        out[4] = (byte) sub;
        System.arraycopy(data, 0, out, 5, data.length);
        return out;
    }

    static final class Reply {
        final int status;
        final byte[] data;

        Reply(int status, byte[] data) {
            this.status = status;
            this.data = data;
        }

        static Reply ok(byte[] data) {
            return new Reply(0, data);
        }

        static Reply fail(GvSdkResult status) {
            return new Reply(status.getCode(), new byte[0]);
        }
    }

    // ----------------------------------------------------------------------------- C1 control

    private Reply control(int sub, byte[] p) {
        switch (sub) {
            case 0xA0:
                if (p.length > 0) {
                    sn = new String(p, GBK);
                }
                return Reply.ok(sn.getBytes(GBK));
            case 0xA3:
                return Reply.ok(version.getBytes(GBK));
            case 0xA4:
                awake = p.length > 0 && p[0] == 0x01;
                return Reply.ok(new byte[0]);
            case 0xA6:
                power = p[0];
                channel = p[1];
                return Reply.ok(new byte[0]);
            case 0xA8: {
                Card card = slots.get(p[0] & 0xFF);
                if (card == null) {
                    return Reply.fail(GvSdkResult.CARD_NO_FIND);
                }
                card.reset();
                return Reply.ok(concat(new byte[]{p[0]}, card.resetAnswer()));
            }
            case 0x91:
                sleepTimeMs = le32(p, 0);
                return Reply.ok(new byte[0]);
            default:
                return Reply.fail(GvSdkResult.API_UNSUPPORTED);
        }
    }

    // --------------------------------------------------------------------------------- C3 OBU

    private Reply obuCommand(int sub, byte[] p) {
        if (sub == 0xA5) {
            // A5 carries timeout (2) and flag (1) before the frame: a CPC BST or toll data.
            p = Arrays.copyOfRange(p, 3, p.length);
            if (cpc == null || !(isCpcBst(p) ? cpc.present : cpc.addressed(p))) {
                return Reply.fail(GvSdkResult.FIND_OBU_FAILED);
            }
            return isCpcBst(p) ? cpc.vst(p) : p[9] == 0x05 ? cpc.getTollData(p) : cpc.setTollData(p);
        }
        if (sub == 0xA0 && isCpcBst(p)) {
            return cpc == null || !cpc.present ? Reply.fail(GvSdkResult.FIND_OBU_FAILED) : cpc.vst(p);
        }
        if (obu == null || !obu.present) {
            return Reply.fail(GvSdkResult.FIND_OBU_FAILED);
        }
        switch (sub) {
            case 0xA0:
                return obu.vst(p);
            case 0xA1:
                return obu.getSecure(p, slots);
            case 0xA2:
                return obu.transferChannel(p, log);
            case 0xA3:
                return obu.setMmi(p);
            case 0xA4:
                obu.eventReports++;
                return Reply.ok(new byte[0]);
            default:
                return Reply.fail(GvSdkResult.API_UNSUPPORTED);
        }
    }

    // ---------------------------------------------------------------- C6 update, C5 Mifare 1

    private static boolean isCpcBst(byte[] p) {
        return p.length > 18 && (p[7] & 0xFF) == 0xC0 && p[18] == 0x42;
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }

    private static int checksum(byte[] b, int off, int len) {
        int sum = 0;
        for (int i = off; i < off + len; i++) {
            sum += b[i] & 0xFF;
        }
        return ~sum;
    }

    /** Firmware update: A0 whole-file parameters, A2 segment parameters, A1 packets. */
    private Reply update(int sub, byte[] p) {
        switch (sub) {
            case 0xA0:
                imageBase = le32(p, 0);
                image = new ByteArrayOutputStream();
                image.write(new byte[le32(p, 4)], 0, le32(p, 4));
                imageChecksum = le32(p, 8);
                updatedImage = null;
                return Reply.ok(new byte[0]);
            case 0xA2:
                if (image == null || le32(p, 0) - imageBase + le32(p, 4) > image.size()) {
                    return Reply.fail(GvSdkResult.UPDATE_DSRC_FAILED);
                }
                segmentStart = le32(p, 0) - imageBase;
                segmentSize = le32(p, 4);
                segmentChecksum = le32(p, 8);
                segmentFill = 0;
                return Reply.ok(new byte[0]);
            case 0xA1: {
                int n = p.length - 2;
                if (image == null || segmentFill + n > segmentSize) {
                    return Reply.fail(GvSdkResult.UPDATE_DSRC_FAILED);
                }
                byte[] img = image.toByteArray();
                System.arraycopy(p, 2, img, segmentStart + segmentFill, n);
                image.reset();
                image.write(img, 0, img.length);
                segmentFill += n;
                if (segmentFill == segmentSize) {
                    if (checksum(img, segmentStart, segmentSize) != segmentChecksum) {
                        return Reply.fail(GvSdkResult.UPDATE_DSRC_FAILED);
                    }
                    if (segmentStart + segmentSize == img.length && checksum(img, 0, img.length) == imageChecksum) {
                        updatedImage = img;
                    }
                }
                return Reply.ok(new byte[0]);
            }
            default:
                return Reply.fail(GvSdkResult.API_UNSUPPORTED);
        }
    }

    private static int mf1Sector(int block) {
        return block < 128 ? block / 4 : 32 + (block - 128) / 16;
    }

    /**
     * Mifare 1 (C5): A1 authenticate {A1, mode, uid 4, sector, key 6}, A2 read {A2, block, len},
     * A3 write {A3, block, data}. The answer is {sub, 00, data}; a refusal is {sub, FF}.
     */
    private byte[] mifare(byte[] cmd) {
        int sub = cmd[0] & 0xFF;
        switch (sub) {
            case 0xA1: {
                // A real Mifare Classic sector also has a key B and access bits. This stub knows
                // only the keys loaded from keysA and never reads cmd[1]. A sector with no entry
                // always refuses, because Arrays.equals with null is false.
                int sector = cmd[6] & 0xFF;
                boolean ok = Arrays.equals(Arrays.copyOfRange(cmd, 2, 6), mf1Uid)
                        && Arrays.equals(Arrays.copyOfRange(cmd, 7, 13), mf1Keys.get(sector));
                mf1Sector = ok ? sector : -1;
                return new byte[]{(byte) sub, (byte) (ok ? 0x00 : 0xFF)};
            }
            case 0xA2: {
                int block = cmd[1] & 0xFF;
                if (mf1Sector(block) != mf1Sector) {
                    return new byte[]{(byte) sub, (byte) 0xFF};
                }
                // Access bits are not applied here. A sector trailer reads back exactly as stored,
                // whereas a real Mifare Classic card never returns key A in a read and gives zeros
                // in its place.
                return concat(new byte[]{(byte) sub, 0x00}, Arrays.copyOf(mf1Block(block), cmd[2] & 0xFF));
            }
            case 0xA3: {
                int block = cmd[1] & 0xFF;
                if (mf1Sector(block) != mf1Sector) {
                    return new byte[]{(byte) sub, (byte) 0xFF};
                }
                // The block is stored at whatever length the command carries, and block 0 can be
                // written. A real Mifare Classic card writes 16 bytes per block and keeps block 0
                // read-only. Writing a sector trailer here leaves mf1Keys as loaded, so A1 still
                // checks the old key, whereas on a real card the trailer holds the keys and
                // writing it can replace them.
                mf1Blocks.put(block, Arrays.copyOfRange(cmd, 2, cmd.length));
                return new byte[]{(byte) sub, 0x00};
            }
            default:
                return new byte[]{(byte) sub, (byte) 0xFF};
        }
    }

    // ------------------------------------------------------------------------------------ TLV

    static List<byte[]> decomposeTlv(byte[] tlv) {
        List<byte[]> out = new ArrayList<>();
        int[] pos = {1};
        tlvLen(tlv, pos);
        while (pos[0] < tlv.length) {
            pos[0]++; // entry id
            int len = tlvLen(tlv, pos);
            out.add(Arrays.copyOfRange(tlv, pos[0], pos[0] + len));
            pos[0] += len;
        }
        return out;
    }

    private static int tlvLen(byte[] b, int[] pos) {
        int first = b[pos[0]++] & 0xFF;
        if (first <= 128) {
            return first;
        }
        if (first == 0x81) {
            return b[pos[0]++] & 0xFF;
        }
        int len = ((b[pos[0]] & 0xFF) << 8) | (b[pos[0] + 1] & 0xFF);
        pos[0] += 2;
        return len;
    }

    static byte[] composeTlv(List<byte[]> entries) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < entries.size(); i++) {
            body.write(i + 1);
            writeTlvLen(body, entries.get(i).length);
            body.write(entries.get(i), 0, entries.get(i).length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x81);
        writeTlvLen(out, body.size());
        byte[] b = body.toByteArray();
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    private static void writeTlvLen(ByteArrayOutputStream out, int len) {
        if (len <= 128) {
            out.write(len);
        } else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len);
        }
    }

    // -------------------------------------------------------------------------------- helpers

    static int u16le(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
    }

    static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    static byte[] hash(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) {
                md.update(p);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in rule for a diversified key. */
    static byte[] divKey(byte[] master, byte[] factor) {
        return Arrays.copyOf(hash(master, factor), 16);
    }

    /** The stand-in rule for a MAC of n bytes. */
    static byte[] mac(byte[] key, byte[] data, int n) {
        return Arrays.copyOf(hash(key, data), n);
    }

    /** The stand-in rule for encryption and decryption alike. */
    static byte[] xor(byte[] key, byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    static byte[] bin(String hex) {
        return GvConvertUtils.hexStringToBytes(hex);
    }

    static String hex(byte[] b) {
        return GvConvertUtils.bytesToHexString(b, b.length);
    }

    static byte[] label(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static Map<String, String> strings(JsonObject o) {
        Map<String, String> m = new LinkedHashMap<>();
        if (o != null) {
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                m.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return m;
    }
}
