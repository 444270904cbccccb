package standin;

import static standin.DsrcReaderStandIn.bin;
import static standin.DsrcReaderStandIn.concat;
import static standin.DsrcReaderStandIn.label;
import static standin.DsrcReaderStandIn.mac;

import com.google.gson.JsonObject;
import com.lannovio.etc.sdk.core.GvSdkResult;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * STAND-IN for a CPC (pass card) reached through the reader stand-in: the CPC VST with its EF01
 * in 3F00 and the asked pre-read files of DF01, GetTollData returning the vehicle file (EF01) and
 * toll file (EF02), and SetTollData writing the toll file and answering a TAC and an
 * authenticator by the rule stated on {@link DsrcReaderStandIn}.
 */
public class Cpc {
    final byte[] mac;
    private final byte[] ef01In3F00;
    private final byte[] ef01;
    private byte[] ef02;
    private final byte[] ef03;
    private final byte[] key;
    private final byte[] status;
    public boolean present = true;

    Cpc(JsonObject o) {
        mac = bin(o.get("mac").getAsString());
        ef01In3F00 = bin(o.get("ef01In3F00").getAsString());
        ef01 = bin(o.get("ef01").getAsString());
        ef02 = bin(o.get("ef02").getAsString());
        ef03 = bin(o.get("ef03").getAsString());
        key = bin(o.get("key").getAsString());
        status = bin(o.get("status").getAsString());
    }

    boolean addressed(byte[] p) {
        return present && Arrays.equals(Arrays.copyOf(p, 4), mac);
    }

    DsrcReaderStandIn.Reply vst(byte[] bst) {
        // BST: ... channel 16, 01, 42, 87, 31, option 21, EF01 length 22, then offset and length
        // of EF03 (option 0x80), EF01 (0x40) and EF02 (0x20) as asked.
        int option = bst[21] & 0xFF;
        int pos = 23;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(mac, 0, 4);
        b.write(new byte[]{(byte) 0xC0, 0x03, (byte) 0x91, (byte) 0xD0, bst[16], 0x01, (byte) 0xC2, 0x01}, 0, 8);
        int vstOption = 0x80 | ((option & 0x80) != 0 ? 0x40 : 0) | ((option & 0x40) != 0 ? 0x20 : 0)
                | ((option & 0x20) != 0 ? 0x10 : 0);
        b.write(vstOption);
        write(b, ef01In3F00, 0, bst[22] & 0xFF);
        byte[][] files = {ef03, ef01, ef02};
        int[] bits = {0x80, 0x40, 0x20};
        for (int i = 0; i < 3; i++) {
            if ((option & bits[i]) != 0) {
                write(b, files[i], bst[pos] & 0xFF, bst[pos + 1] & 0xFF);
                pos += 2;
            }
        }
        b.write(0x50);
        b.write(status, 0, 2);
        return DsrcReaderStandIn.Reply.ok(b.toByteArray());
    }

    private static void write(ByteArrayOutputStream b, byte[] file, int offset, int len) {
        int n = Math.max(0, Math.min(len, file.length - offset));
        b.write(n);
        b.write(file, offset, n);
    }

    DsrcReaderStandIn.Reply getTollData(byte[] p) {
        // mac 4, 40, llc, 91, option, 01, 05, [credentials 8], 2A, tollInfoOp, transType,
        // vehicle offset 2, length, [toll offset 2, length], key id
        int pos = (p[7] & 0x08) != 0 ? 18 : 10;
        int tollInfoOp = p[pos + 1] & 0xFF;
        int vehOffset = ((p[pos + 3] & 0xFF) << 8) | (p[pos + 4] & 0xFF);
        int vehLen = p[pos + 5] & 0xFF;
        byte[] out = concat(new byte[]{mac[0], mac[1], mac[2], mac[3], (byte) 0xE0, (byte) 0xF7, 0x00, (byte) 0x91,
                0x18, 0x01, 0x2B, (byte) tollInfoOp}, slice(ef01, vehOffset, vehLen));
        if ((tollInfoOp & 0x80) != 0) {
            int tollOffset = ((p[pos + 6] & 0xFF) << 8) | (p[pos + 7] & 0xFF);
            out = concat(out, slice(ef02, tollOffset, p[pos + 8] & 0xFF));
        }
        return DsrcReaderStandIn.Reply.ok(concat(out, new byte[]{0x00}));
    }

    DsrcReaderStandIn.Reply setTollData(byte[] p) {
        // mac 4, 40, llc, 91, 05, 01, 06, 2C, tollInfoOp, rndRSE 8, TAC params 25,
        // [offset 2, length, file], key id
        int tollInfoOp = p[11] & 0xFF;
        byte[] rnd = Arrays.copyOfRange(p, 12, 20);
        byte[] tacParams = Arrays.copyOfRange(p, 20, 45);
        byte[] written = new byte[0];
        if ((tollInfoOp & 0x80) != 0) {
            int offset = ((p[45] & 0xFF) << 8) | (p[46] & 0xFF);
            int len = p[47] & 0xFF;
            written = Arrays.copyOfRange(p, 48, 48 + len);
            if (offset + len > ef02.length) {
                return DsrcReaderStandIn.Reply.fail(GvSdkResult.FRAME_SET_TOLL_DATA_RSP_LEN_ERROR);
            }
            System.arraycopy(written, 0, ef02, offset, len);
        }
        byte[] tac = mac(key, concat(label("TAC"), tacParams), 4);
        byte[] authenticator = mac(key, concat(label("AUTH"), rnd, written), 8);
        return DsrcReaderStandIn.Reply.ok(concat(new byte[]{mac[0], mac[1], mac[2], mac[3], (byte) 0xE0, (byte) 0xF7,
                0x00, (byte) 0x91, 0x18, 0x01, 0x2D}, tac, authenticator, new byte[]{0x00}));
    }

    private static byte[] slice(byte[] file, int offset, int len) {
        byte[] out = new byte[len];
        System.arraycopy(file, offset, out, 0, Math.max(0, Math.min(len, file.length - offset)));
        return out;
    }
}
