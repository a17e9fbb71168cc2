/*
 * Checks SrsPublisher's static helpers: scaling a camera NV21 frame into an NV12 output frame, and
 * turning Annex-B H.264 output into NAL units and FLV video tag bodies.
 */
package net.midezo.yasea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class SrsPublisherTest {

    @Test
    public void aFrameIsScaledToTheOutputSizeWithItsChromaInNv12Order() {
        // 4x2 NV21: Y 1..8, then one V,U pair per 2x2 block.
        byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, 'v', 'u', 'V', 'U'};

        // Scaling 4x2 to 8x4 repeats each pixel across and down: Y row 1..4 fills output rows 0
        // and 1, and 5..8 fills rows 2 and 3. Chroma starts at 8*4 = 32, with each V,U pair
        // swapped to U,V and repeated on both chroma rows.
        byte[] out = SrsPublisher.toOutputFrame(nv21, 4, 2, 8, 4);

        assertEquals(8 * 4 * 3 / 2, out.length);
        assertArrayEquals(new byte[]{1, 1, 2, 2, 3, 3, 4, 4}, java.util.Arrays.copyOfRange(out, 0, 8));
        assertArrayEquals(new byte[]{1, 1, 2, 2, 3, 3, 4, 4}, java.util.Arrays.copyOfRange(out, 8, 16));
        assertArrayEquals(new byte[]{5, 5, 6, 6, 7, 7, 8, 8}, java.util.Arrays.copyOfRange(out, 16, 24));
        assertArrayEquals(new byte[]{'u', 'v', 'u', 'v', 'U', 'V', 'U', 'V'}, java.util.Arrays.copyOfRange(out, 32, 40));
        assertArrayEquals(new byte[]{'u', 'v', 'u', 'v', 'U', 'V', 'U', 'V'}, java.util.Arrays.copyOfRange(out, 40, 48));
    }

    @Test
    public void encodedOutputBecomesFlvVideoMessages() {
        byte[] annexB = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1F, 0, 0, 1, 0x68, (byte) 0xCE, 0, 0, 0, 1, 0x65, 9, 9};
        List<byte[]> nalUnits = SrsPublisher.splitNalUnits(annexB);
        assertEquals(3, nalUnits.size());
        assertArrayEquals(new byte[]{0x67, 0x42, 0x00, 0x1F}, nalUnits.get(0));
        assertArrayEquals(new byte[]{0x68, (byte) 0xCE}, nalUnits.get(1));
        assertArrayEquals(new byte[]{0x65, 9, 9}, nalUnits.get(2));

        byte[] header = SrsPublisher.flvVideoTag(true, 0, SrsPublisher.avcSequenceHeader(nalUnits.get(0), nalUnits.get(1)));
        // 0x17 marks a key frame with packet type 0, a sequence header. Profile, compatibility and
        // level are copied from SPS bytes 1 to 3, then 0xFF sets 4-byte lengths and 0xE1 one SPS.
        assertArrayEquals(new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, 0x00, 0x1F, (byte) 0xFF, (byte) 0xE1, 0, 4, 0x67, 0x42, 0x00, 0x1F,
                1, 0, 2, 0x68, (byte) 0xCE}, header);
        // The second argument is the packet type; the data follows without a length prefix.
        assertArrayEquals(new byte[]{0x27, 1, 0, 0, 0, 7}, SrsPublisher.flvVideoTag(false, 1, new byte[]{7}));
    }
}
