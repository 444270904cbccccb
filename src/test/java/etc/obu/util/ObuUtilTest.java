/*
 * Checks three OBU utilities on plain data: UserPro framing of commands (cmd_pack, cmd_unpack) and
 * acknowledgements (ack_unpack), AnalyzeHexFile's reading of an Intel HEX file into address-sorted
 * sections, and RingBuf's wrap-around and overwrite of unread bytes. Negative codes report
 * failures: -5 for a corrupted frame, -4 for a frame that is not hex.
 */
package etc.obu.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ObuUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void userProPackThenUnpackKeepsAddressesAndData() {
        UserPro out = new UserPro();
        out.mCmd = 0x07;
        out.mType = 0x01;
        out.mSrcAddr = 0x00;
        out.mDstAddr = 0x04;
        out.sHexData = "A1B2C3";
        String frame = out.cmd_pack();
        assertEquals("AA5500050701", frame.substring(0, 12));

        UserPro in = new UserPro();
        assertEquals(0, in.cmd_unpack(frame));
        assertEquals(0x07, in.mCmd);
        assertEquals(0x04, in.mDstAddr);
        assertEquals("A1B2C3", in.sHexData);
        // Changing one data byte makes unpacking fail with -5.
        assertEquals(-5, in.cmd_unpack(frame.replace("A1B2C3", "A0B2C3")));

        // 120 data bytes outgrow the 128-byte packet buffer and still come out whole.
        out.sHexData = String.join("", Collections.nCopies(120, "5A"));
        assertEquals(0, in.cmd_unpack(out.cmd_pack()));
        assertEquals(out.sHexData, in.sHexData);

        // Short form: no addresses, and a non-hex frame is refused.
        out.mCmd = 0x02;
        out.sHexData = "";
        assertEquals(0, in.cmd_unpack(out.cmd_pack()));
        // In the short form the source address reads 0xFF and empty data comes back as null, not
        // as an empty string.
        assertEquals((byte) 0xFF, in.mSrcAddr);
        assertNull(in.sHexData);
        assertEquals(-4, in.cmd_unpack("AA55XX"));
    }

    @Test
    public void ackUnpackChecksTheXorByte() {
        // AA 55 | rsctl 01, len 02, cmd 12, type 00, status 00, data 5A | bcc
        byte bcc = (byte) (0x01 ^ 0x02 ^ 0x12 ^ 0x00 ^ 0x00 ^ 0x5A);
        String ack = String.format("AA55010212" + "00005A%02X", bcc);
        UserPro pro = new UserPro();
        assertEquals(0, pro.ack_unpack(ack));
        assertEquals(0x00, pro.mAckStatus);
        assertEquals("5A", pro.sHexData);
        // One flipped bit in the XOR byte gives -5.
        assertEquals(-5, pro.ack_unpack(ack.substring(0, ack.length() - 2) + String.format("%02X", bcc ^ 0x01)));
    }

    @Test
    public void hexFileIsSortedAndCutIntoSections() throws IOException {
        File hex = tmp.newFile("fw.hex");
        try (FileWriter w = new FileWriter(hex)) {
            // Segment 0x0801 comes first in the file but must come out last.
            w.write(":020000040801F1\n");
            // Under segment 0x0801, offset 0010 puts DEADBEEF at 0x08010010.
            w.write(":04001000DEADBEEF00\n");
            w.write(":020000040800F2\n");
            // 66 records of 16 bytes give 1056 bytes from 0x08000000, cut into a 1024-byte section
            // (2048 hex characters) and a 32-byte one at 0x08000400.
            for (int i = 0; i < 66; i++) {
                w.write(String.format(":10%04X00%s00\n", i * 16, "11223344556677889900AABBCCDDEEFF"));
            }
            w.write(":00000001FF\n");
        }
        AnalyzeHexFile file = new AnalyzeHexFile(hex.getPath());
        assertEquals(3, file.getSectionNum());
        assertArrayEquals(new int[]{0x08000000, 0x08000400, 0x08010010}, file.getSectionAddressList());
        assertEquals(2048, file.getSectionContentList()[0].length());
        assertEquals(64, file.getSectionContentList()[1].length());
        assertEquals("DEADBEEF", file.getSectionContentList()[2]);

        // A missing file yields no sections rather than an exception.
        assertEquals(0, new AnalyzeHexFile(new File(tmp.getRoot(), "missing.hex").getPath()).getSectionNum());
    }

    @Test
    public void ringBufWrapsAroundTheEnd() {
        RingBuf ring = new RingBuf();
        byte[] block = new byte[2000];
        ring.ringWrite(block, 0, block.length);
        // Reading all 2000 bytes leaves the read and write positions near the end, so the next
        // 100-byte write wraps around.
        assertEquals(2000, ring.ringRead(new byte[2000], 0, 2000));

        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        ring.ringWrite(data, 0, 100);
        byte[] back = new byte[150];
        // The read asks for 150 bytes but gets only the 100 present.
        assertEquals(100, ring.ringRead(back, 0, 150));
        for (int i = 0; i < 100; i++) {
            assertEquals(data[i], back[i]);
        }
        assertEquals(0, ring.ringSize());

        // Writing past the free space drops the oldest unread bytes, and reading starts after them.
        for (int i = 0; i < block.length; i++) {
            block[i] = (byte) (i % 100 + 100);
        }
        ring.ringWrite(block, 0, block.length);
        ring.ringWrite(data, 0, 100);
        byte[] all = new byte[2048];
        // The buffer holds 2048 bytes: of 2100 written, the oldest 52 are dropped, so all[0] is
        // block[52] and data starts at 2000 - 52 = 1948.
        assertEquals(2048, ring.ringRead(all, 0, 2048));
        assertEquals(block[52], all[0]);
        assertEquals(data[0], all[1948]);
    }
}
