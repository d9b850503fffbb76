/*
 * Checks how frames are recognised and assembled byte by byte. ReceiveBuffer.isWholeFrame judges
 * an array up to a given length. ReceiveBuffer.read pulls bytes from a queue and returns a frame
 * once one is complete, keeping leftover bytes between calls. UhfTagParser turns one inventory
 * frame, built with DefaultProtocolParser.frame, into a UHFTAGInfo.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import org.junit.Test;

import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class FrameTest {
    /**
     * Every test uses this as a known-good frame and clones it before altering bytes, so the
     * constant itself stays unchanged.
     */
    private static final byte[] KEY_1 = {(byte) 0xC8, (byte) 0x8C, 0x00, 0x09, (byte) 0xE6, 0x01, (byte) 0xEE, 0x0D, 0x0A};

    @Test
    public void frameCheckTakesOnlyAWholeValidFrame() {
        assertTrue(ReceiveBuffer.isWholeFrame(KEY_1, KEY_1.length));
        byte[] secondary = KEY_1.clone();
        // With the first two bytes replaced by A5 5A the check must still pass, so this second
        // header is accepted as well as KEY_1's own.
        secondary[0] = (byte) 0xA5;
        secondary[1] = 0x5A;
        assertTrue(ReceiveBuffer.isWholeFrame(secondary, secondary.length));
        // split across chunks: the first part alone is not a frame, the bytes together are
        byte[] rec = new byte[64];
        System.arraycopy(KEY_1, 0, rec, 0, 5);
        assertFalse(ReceiveBuffer.isWholeFrame(rec, 5));
        System.arraycopy(KEY_1, 5, rec, 5, 4);
        assertTrue(ReceiveBuffer.isWholeFrame(rec, 9));
        byte[] badSum = KEY_1.clone();
        // Changing the single byte at index 6 makes the check fail even though the length is
        // right.
        badSum[6] = (byte) 0xED;
        assertFalse(ReceiveBuffer.isWholeFrame(badSum, badSum.length));
        // A length one short of the frame fails, so the check reads only the first length bytes
        // and needs the whole frame within them.
        assertFalse(ReceiveBuffer.isWholeFrame(KEY_1, 8));
    }

    @Test
    public void receiveBufferAssemblesAFrameArrivingInPieces() {
        // One buffer serves every read here, because bytes left over from one read must still be
        // there for the next.
        ReceiveBuffer buffer = new ReceiveBuffer();
        AbstractQueue<Byte> queue = new LinkedBlockingQueue<>();
        offer(queue, new byte[]{0x00, 0x0D, (byte) 0xC8}); // noise before the header
        offer(queue, Arrays.copyOfRange(KEY_1, 0, 4));
        // Noise plus four frame bytes gives null. One noise byte equals KEY_1's first byte, and
        // the partial frame must stay buffered.
        assertNull(buffer.read(queue, 5, false));
        offer(queue, Arrays.copyOfRange(KEY_1, 4, 9));
        offer(queue, Arrays.copyOfRange(KEY_1, 0, 3));
        // The rest of the frame arrives together with the first three bytes of a second copy, and
        // the read returns exactly one frame equal to KEY_1.
        assertArrayEquals(KEY_1, buffer.read(queue, 5, false));
        // the three bytes of the next frame are kept, unless the read cleans
        offer(queue, Arrays.copyOfRange(KEY_1, 3, 9));
        assertArrayEquals(KEY_1, buffer.read(queue, 5, false));
        offer(queue, Arrays.copyOfRange(KEY_1, 0, 3));
        assertNull(buffer.read(queue, 5, false));
        // A cleaning read with a null queue drops the three buffered bytes. The six that follow
        // then lack a start and give null.
        buffer.read(null, 0, true);
        offer(queue, Arrays.copyOfRange(KEY_1, 3, 9));
        assertNull(buffer.read(queue, 5, false));
    }

    @Test
    public void tagParserReadsOneInventoryFrame() {
        byte[] record = {2, 0x30, 0x00, 0, 2, 0x12, 0x34, (byte) 0xE7, (byte) 0xFA}; // RSSI -6150
        // Wraps the record under the A5 5A header with the inventory command. The expected values
        // show EPC 3000, an empty TID and USER 1234 read from the record's bytes.
        byte[] frame = DefaultProtocolParser.frame(new byte[]{(byte) 0xA5, 0x5A}, DefaultProtocolParser.CMD_INVENTORY_TAG, record);
        UHFTAGInfo tag = UhfTagParser.getInstance().parseContinuousInventoryTagData(frame);
        assertEquals("3000", tag.getEPC());
        assertEquals("", tag.getTid());
        assertEquals("1234", tag.getUser());
        assertEquals("-61.50", tag.getRssi());
        // KEY_1 is a whole frame but not an inventory frame. The inventory frame missing its last
        // byte is rejected too, and both give null rather than a partial tag.
        assertNull(UhfTagParser.getInstance().parseContinuousInventoryTagData(KEY_1));
        assertNull(UhfTagParser.getInstance().parseContinuousInventoryTagData(Arrays.copyOf(frame, frame.length - 1)));
    }

    private static void offer(AbstractQueue<Byte> queue, byte[] bytes) {
        for (byte b : bytes) {
            queue.offer(b);
        }
    }
}
