package standin;

import static standin.DsrcReaderStandIn.GBK;
import static standin.DsrcReaderStandIn.bin;
import static standin.DsrcReaderStandIn.concat;
import static standin.DsrcReaderStandIn.divKey;
import static standin.DsrcReaderStandIn.mac;
import static standin.DsrcReaderStandIn.xor;

import com.google.gson.JsonObject;
import com.lannovio.etc.sdk.core.GvSdkResult;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the OBU reached through the reader stand-in's C3 commands: VST with its system
 * info and the pre-read 0015 of its ICC, GetSecure with the vehicle record encrypted and MACed by
 * the rule stated on {@link DsrcReaderStandIn}, TransferChannel to its ICC (channel 1) and ESAM
 * (channel 2), SetMMI and EventReport.
 */
public class Obu {
    public final byte[] mac;
    final byte[] sysInfo;
    public final byte[] status;
    final byte[] config;
    final byte equipment;
    final byte[] vehicleKey;
    final Card icc;
    final Card esam;
    private byte[] vehicleRecord;
    public boolean present = true;
    /** When set, a vehicle record byte is changed after its MAC is made. */
    public boolean tamperVehicleRecord;
    public int setMmiCount;
    public int eventReports;

    Obu(JsonObject o, Map<String, Card> cards) {
        mac = bin(o.get("mac").getAsString());
        sysInfo = bin(o.get("sysInfo").getAsString());
        status = bin(o.get("status").getAsString());
        config = bin(o.get("config").getAsString());
        equipment = bin(o.get("equipment").getAsString())[0];
        vehicleKey = bin(o.get("vehicleKey").getAsString());
        icc = o.has("icc") ? cards.get(o.get("icc").getAsString()) : null;
        esam = o.has("esam") ? cards.get(o.get("esam").getAsString()) : null;
        // The record is the 12-byte GBK plate followed by the rest of the 79 bytes.
        byte[] plate = Arrays.copyOf(o.get("plate").getAsString().getBytes(GBK), 12);
        vehicleRecord = concat(plate, bin(o.get("vehicleRecordTail").getAsString()));
    }

    public Card icc() {
        return icc;
    }

    private boolean addressed(byte[] p) {
        return Arrays.equals(Arrays.copyOf(p, 4), mac);
    }

    DsrcReaderStandIn.Reply vst(byte[] bst) {
        boolean preread = bst.length > 21 && (bst[21] & 0x20) != 0 && icc != null;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(mac, 0, 4);
        b.write(new byte[]{(byte) 0xC0, 0x03, (byte) 0x91, (byte) 0xD0, bst[16], 0x01, (byte) 0xC1, 0x01}, 0, 8);
        b.write(preread ? 0x20 : 0x00);
        b.write(0x27);
        b.write(sysInfo, 0, 26);
        if (preread) {
            byte[] f0015 = icc.file("1001", "0015");
            int offset = bst[23] & 0xFF;
            int len = bst[24] & 0xFF;
            b.write(0x28);
            b.write(f0015, offset, len);
        }
        b.write(config, 0, 4);
        b.write(equipment);
        b.write(status, 0, 2);
        return DsrcReaderStandIn.Reply.ok(b.toByteArray());
    }

    /** The key the OBU and the PSAM share for the vehicle record: factor = serial + provider[0..4] twice. */
    private byte[] recordKey() {
        byte[] provider4 = Arrays.copyOf(sysInfo, 4);
        return divKey(vehicleKey, concat(Arrays.copyOfRange(sysInfo, 10, 18), provider4, provider4));
    }

    DsrcReaderStandIn.Reply getSecure(byte[] p, Map<Integer, Card> slots) {
        if (!addressed(p)) {
            return DsrcReaderStandIn.Reply.fail(GvSdkResult.FIND_OBU_FAILED);
        }
        // mac 4, 40, llc, 91, 05, 01, 00, 14, 80, fid, offset 2, length, rnd 8, key ids 2
        int offset = ((p[13] & 0xFF) << 8) | (p[14] & 0xFF);
        int length = p[15] & 0xFF;
        byte[] rnd = Arrays.copyOfRange(p, 16, p.length - 2);
        byte[] record = Arrays.copyOfRange(vehicleRecord, offset, Math.min(vehicleRecord.length, offset + length));
        byte[] key = recordKey();
        byte[] mac1 = mac(key, concat(rnd, record), 8);
        if (tamperVehicleRecord) {
            record = record.clone();
            record[record.length - 1] ^= 0x01;
        }
        byte[] file = xor(key, concat(new byte[]{(byte) record.length}, mac1, record));
        byte[] authenticator = mac(key, file, 8);
        byte[] head = {mac[0], mac[1], mac[2], mac[3], (byte) 0xE0, p[5], 0x00, (byte) 0x91, 0x18, 0x01, 0x15, p[12]};
        return DsrcReaderStandIn.Reply.ok(concat(head, file, authenticator, new byte[]{0x00}));
    }

    DsrcReaderStandIn.Reply transferChannel(byte[] p, List<String> log) {
        if (!addressed(p)) {
            return DsrcReaderStandIn.Reply.fail(GvSdkResult.FIND_OBU_FAILED);
        }
        // mac 4, 40, llc, 91, 05, 01, 03, 18, channel, count, {len, apdu}
        int channel = p[11] & 0xFF;
        Card card = channel == 2 ? esam : icc;
        int count = p[12] & 0xFF;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(mac, 0, 4);
        b.write(new byte[]{(byte) 0xE0, p[5], 0x00, (byte) 0x91, 0x18, 0x01, 0x19, (byte) channel, (byte) count}, 0, 9);
        int pos = 13;
        for (int i = 0; i < count; i++) {
            int len = p[pos++] & 0xFF;
            byte[] apdu = Arrays.copyOfRange(p, pos, pos + len);
            pos += len;
            log.add("C3A2:" + DsrcReaderStandIn.hex(apdu));
            byte[] rsp = card == null ? DsrcReaderStandIn.sw(0x6A82) : card.apdu(apdu);
            b.write(rsp.length);
            b.write(rsp, 0, rsp.length);
        }
        return DsrcReaderStandIn.Reply.ok(b.toByteArray());
    }

    DsrcReaderStandIn.Reply setMmi(byte[] p) {
        if (!addressed(p)) {
            return DsrcReaderStandIn.Reply.fail(GvSdkResult.FIND_OBU_FAILED);
        }
        setMmiCount++;
        // mac 4, 40, llc, 91, 05, did, 04, 1A, param
        return DsrcReaderStandIn.Reply.ok(new byte[]{mac[0], mac[1], mac[2], mac[3], (byte) 0xE0, p[5], 0x00,
                (byte) 0x91, 0x18, p[8], 0x1B, 0x00});
    }
}
