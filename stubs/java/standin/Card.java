/*
 * Imitates a CPU card, a user card with a purse or a PSAM, loaded from a JSON object; apdu()
 * dispatches on CLA and INS together, SELECT sets the directory and file that reads and updates
 * use, and purchase and PSAM MAC steps must run in pairs.
 */
package standin;

import static standin.DsrcReaderStandIn.bin;
import static standin.DsrcReaderStandIn.concat;
import static standin.DsrcReaderStandIn.divKey;
import static standin.DsrcReaderStandIn.hash;
import static standin.DsrcReaderStandIn.label;
import static standin.DsrcReaderStandIn.mac;
import static standin.DsrcReaderStandIn.strings;
import static standin.DsrcReaderStandIn.sw;
import static standin.DsrcReaderStandIn.xor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for a CPU card in the reader stand-in: an ETC user card or a PSAM, as its entry in the
 * data file describes it. Directories hold files by id; short file ids are the low byte of the
 * file id. The crypto rule is the one stated on {@link DsrcReaderStandIn}.
 */
public class Card {
    private final byte[] resetAnswer;
    private final Map<String, Map<String, byte[]>> dirs = new LinkedHashMap<>();
    private String currentDir = "3F00";
    private String currentFile;
    private int balance;
    private int serial;
    private final String pin;
    private int pinTries = 3;
    private final byte[] purchaseKey;
    private final Map<String, byte[]> keys = new HashMap<>();
    private int terminalSerial;
    private byte[] challenge;
    private int challengeCount;
    private final byte[] seed;

    // PSAM session
    private byte[] sessionKey;
    private byte[] pendingMac2Input;
    private byte[] pendingCardKey;

    // User card purchase in progress
    private byte[] purchase;
    /** When set, the card answers a purchase with a wrong MAC2, as a faulty card would. */
    public boolean corruptMac2;

    Card(JsonObject o) {
        resetAnswer = bin(o.get("reset").getAsString());
        for (Map.Entry<String, JsonElement> d : o.getAsJsonObject("dirs").entrySet()) {
            Map<String, byte[]> files = new LinkedHashMap<>();
            for (Map.Entry<String, String> f : strings(d.getValue().getAsJsonObject()).entrySet()) {
                files.put(f.getKey(), bin(f.getValue()));
            }
            dirs.put(d.getKey(), files);
        }
        balance = o.has("balance") ? o.get("balance").getAsInt() : 0;
        serial = o.has("serial") ? o.get("serial").getAsInt() : 0;
        terminalSerial = o.has("terminalSerial") ? o.get("terminalSerial").getAsInt() : 0;
        pin = o.has("pin") ? o.get("pin").getAsString() : null;
        purchaseKey = o.has("purchaseKey") ? bin(o.get("purchaseKey").getAsString()) : null;
        for (Map.Entry<String, String> k : strings(o.getAsJsonObject("keys")).entrySet()) {
            keys.put(k.getKey(), bin(k.getValue()));
        }
        seed = resetAnswer;
    }

    public int balance() {
        return balance;
    }

    public byte[] file(String dir, String id) {
        return dirs.get(dir).get(id);
    }

    byte[] resetAnswer() {
        return resetAnswer;
    }

    void reset() {
        currentDir = "3F00";
        currentFile = null;
        sessionKey = null;
        purchase = null;
    }

    /** Card id used for purchase keys: the last 8 bytes of the 0015 card number. */
    byte[] cardId() {
        byte[] f0015 = dirs.get("1001").get("0015");
        return Arrays.copyOfRange(f0015, 12, 20);
    }

    byte[] apdu(byte[] a) {
        if (a.length < 4) {
            return sw(0x6700);
        }
        int cla = a[0] & 0xFF;
        int ins = a[1] & 0xFF;
        int p1 = a[2] & 0xFF;
        int p2 = a[3] & 0xFF;
        byte[] body = a.length > 5 ? Arrays.copyOfRange(a, 5, 5 + (a[4] & 0xFF)) : new byte[0];
        int le = a.length == 5 ? a[4] & 0xFF : 0;
        switch ((cla << 8) | ins) {
            case 0x00A4:
                return select(DsrcReaderStandIn.hex(body));
            case 0x00B0:
                return readBinary(p1, p2, le);
            case 0x00B2:
                return readRecord(p2 >> 3, le);
            case 0x00D6:
                return updateBinary((p1 << 8) | p2, body);
            case 0x0020:
                return verify(DsrcReaderStandIn.hex(body));
            case 0x0084:
                return getChallenge(le);
            case 0x0082:
                return externalAuthenticate(body);
            case 0x805C:
                return concat(GvConvertUtils.bigIntToBytes(balance), sw(0x9000));
            case 0x8050:
                return initPurchase(p1, body);
            case 0x8054:
                return purchase(body);
            case 0x80DC:
                return updateRecord(p2 >> 3, body);
            case 0x801A:
                return diversify(String.format("%02X%02X", p1, p2), body);
            case 0x80FA:
                return cipher(p1, body);
            case 0x8070:
                return calcMac1(body);
            case 0x8072:
                return verifyMac2(body);
            default:
                return sw(0x6D00);
        }
    }

    // ------------------------------------------------------------------------ files

    private byte[] select(String fid) {
        if (fid.equals("3F00") || dirs.containsKey(fid)) {
            currentDir = fid;
            currentFile = null;
            return sw(0x9000);
        }
        if (dirs.get(currentDir).containsKey(fid)) {
            currentFile = fid;
            return sw(0x9000);
        }
        return sw(0x6A82);
    }

    private String bySfi(int sfi) {
        for (String id : dirs.get(currentDir).keySet()) {
            if ((Integer.parseInt(id, 16) & 0x1F) == sfi) {
                return id;
            }
        }
        return null;
    }

    private byte[] readBinary(int p1, int p2, int le) {
        String id;
        int offset;
        if ((p1 & 0x80) != 0) {
            id = bySfi(p1 & 0x1F);
            offset = p2;
        } else {
            id = currentFile;
            offset = (p1 << 8) | p2;
        }
        if (id == null) {
            return sw(0x6A82);
        }
        currentFile = id;
        return read(dirs.get(currentDir).get(id), offset, le);
    }

    private static byte[] read(byte[] file, int offset, int le) {
        if (offset > file.length) {
            return sw(0x6B00);
        }
        int available = file.length - offset;
        if (le > available) {
            return sw(0x6C00 | available);
        }
        // An Le of 0 returns every byte left from the offset, where ISO 7816 takes a short Le of
        // 00 as 256 bytes.
        int n = le == 0 ? available : le;
        return concat(Arrays.copyOfRange(file, offset, offset + n), sw(0x9000));
    }

    /**
     * P1, the record number in ISO 7816 READ RECORD, is ignored here: the whole file is returned
     * from its start.
     */
    private byte[] readRecord(int sfi, int le) {
        String id = bySfi(sfi);
        return id == null ? sw(0x6A82) : read(dirs.get(currentDir).get(id), 0, le);
    }

    private byte[] updateBinary(int offset, byte[] data) {
        if (currentFile == null) {
            return sw(0x6986);
        }
        byte[] file = dirs.get(currentDir).get(currentFile);
        if (offset + data.length > file.length) {
            return sw(0x6B00);
        }
        System.arraycopy(data, 0, file, offset, data.length);
        return sw(0x9000);
    }

    /**
     * This UPDATE RECORD replaces the whole file found by SFI with the data, ignoring the record
     * number a real card would write.
     */
    private byte[] updateRecord(int sfi, byte[] data) {
        String id = bySfi(sfi);
        if (id == null) {
            return sw(0x6A82);
        }
        dirs.get(currentDir).put(id, data.clone());
        return sw(0x9000);
    }

    // --------------------------------------------------------------------- security

    private byte[] verify(String given) {
        if (pin == null) {
            return sw(0x6D00);
        }
        if (pinTries == 0) {
            return sw(0x6983);
        }
        if (pin.equalsIgnoreCase(given)) {
            pinTries = 3;
            return sw(0x9000);
        }
        pinTries--;
        return sw(0x63C0 | pinTries);
    }

    /**
     * Challenges are derived from the reset answer and a counter rather than drawn at random as on
     * a real card.
     */
    private byte[] getChallenge(int le) {
        challenge = Arrays.copyOf(hash(seed, label("RND" + (challengeCount++))), le);
        return concat(challenge, sw(0x9000));
    }

    /** Accepts H(purchaseKey || challenge)[0..8], the stand-in rule for the external key. */
    private byte[] externalAuthenticate(byte[] data) {
        if (challenge == null || purchaseKey == null) {
            return sw(0x6985);
        }
        byte[] expected = mac(purchaseKey, Arrays.copyOf(challenge, 8), 8);
        challenge = null;
        return Arrays.equals(expected, data) ? sw(0x9000) : sw(0x6300);
    }

    // ---------------------------------------------------------------------- purchase

    private byte[] initPurchase(int p1, byte[] body) {
        if (purchaseKey == null || body.length != 11) {
            return sw(0x6A86);
        }
        int amount = GvConvertUtils.bytesToBigInt(Arrays.copyOfRange(body, 1, 5));
        if (amount > balance) {
            return sw(0x9401);
        }
        byte[] rand = Arrays.copyOf(hash(seed, label("PUR" + serial + ":" + (challengeCount++))), 4);
        byte[] serialBytes = {(byte) (serial >> 8), (byte) serial};
        byte type = (byte) (p1 == 0x03 ? 0x09 : 0x06);
        byte[] terminal = Arrays.copyOfRange(body, 5, 11);
        purchase = concat(rand, serialBytes, Arrays.copyOfRange(body, 1, 5), new byte[]{type}, terminal);
        return concat(GvConvertUtils.bigIntToBytes(balance), serialBytes,
                new byte[]{0, 0, 0}, new byte[]{body[0], 0x00}, rand, sw(0x9000));
    }

    private byte[] purchase(byte[] body) {
        if (purchase == null || body.length != 15) {
            return sw(0x6901);
        }
        byte[] rand = Arrays.copyOfRange(purchase, 0, 4);
        byte[] serialBytes = Arrays.copyOfRange(purchase, 4, 6);
        byte[] amount = Arrays.copyOfRange(purchase, 6, 10);
        byte[] type = Arrays.copyOfRange(purchase, 10, 11);
        byte[] terminal = Arrays.copyOfRange(purchase, 11, 17);
        byte[] termSerial = Arrays.copyOfRange(body, 0, 4);
        byte[] time = Arrays.copyOfRange(body, 4, 11);
        byte[] mac1 = Arrays.copyOfRange(body, 11, 15);
        byte[] key = divKey(purchaseKey, cardId());
        purchase = null;
        if (!Arrays.equals(mac(key, concat(label("MAC1"), rand, serialBytes, amount, type, time), 4), mac1)) {
            return sw(0x9302);
        }
        balance -= GvConvertUtils.bytesToBigInt(amount);
        serial++;
        byte[] tac = mac(key, concat(label("TAC"), amount, type, terminal, termSerial, time), 4);
        byte[] mac2 = mac(key, concat(label("MAC2"), rand, serialBytes, amount), 4);
        if (corruptMac2) {
            mac2[0] ^= 0x01;
        }
        return concat(tac, mac2, sw(0x9000));
    }

    // -------------------------------------------------------------------------- PSAM

    private byte[] diversify(String keyId, byte[] factor) {
        byte[] master = keys.get(keyId);
        if (master == null) {
            return sw(0x6A88);
        }
        sessionKey = divKey(master, factor);
        return sw(0x9000);
    }

    private byte[] cipher(int p1, byte[] body) {
        if (sessionKey == null) {
            return sw(0x6985);
        }
        switch (p1) {
            case 0x00:
            case 0x80:
                return concat(xor(sessionKey, body), sw(0x9000));
            case 0x05:
                return concat(mac(sessionKey, body, 4), sw(0x9000));
            case 0x08:
                return concat(mac(sessionKey, body, 8), sw(0x9000));
            default:
                return sw(0x6A86);
        }
    }

    private byte[] calcMac1(byte[] b) {
        if (purchaseKey == null || b.length != 36) {
            return sw(0x6A86);
        }
        byte[] rand = Arrays.copyOfRange(b, 0, 4);
        byte[] serialBytes = Arrays.copyOfRange(b, 4, 6);
        byte[] amount = Arrays.copyOfRange(b, 6, 10);
        byte[] type = Arrays.copyOfRange(b, 10, 11);
        byte[] time = Arrays.copyOfRange(b, 11, 18);
        pendingCardKey = divKey(purchaseKey, Arrays.copyOfRange(b, 20, 28));
        pendingMac2Input = concat(label("MAC2"), rand, serialBytes, amount);
        byte[] termSerial = GvConvertUtils.bigIntToBytes(++terminalSerial);
        byte[] mac1 = mac(pendingCardKey, concat(label("MAC1"), rand, serialBytes, amount, type, time), 4);
        return concat(termSerial, mac1, sw(0x9000));
    }

    private byte[] verifyMac2(byte[] mac2) {
        if (pendingMac2Input == null) {
            return sw(0x6901);
        }
        boolean ok = Arrays.equals(mac(pendingCardKey, pendingMac2Input, 4), mac2);
        pendingMac2Input = null;
        return ok ? sw(0x9000) : sw(0x9302);
    }
}
