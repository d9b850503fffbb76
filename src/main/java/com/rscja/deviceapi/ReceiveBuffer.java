package com.rscja.deviceapi;

import java.io.ByteArrayOutputStream;
import java.util.AbstractQueue;
import java.util.Arrays;

/**
 * Cuts whole frames out of a byte stream. A frame is: header C8 8C or A5 5A, 2-byte big-endian
 * length of the whole frame, command, data, XOR of every byte from the length through the data,
 * 0D 0A. Bytes of a frame not yet complete are kept for the next read.
 */
public class ReceiveBuffer {
    static final int MIN_FRAME = 8;
    static final int MAX_FRAME = 4096;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /**
     * True when data[0..len) is exactly one whole frame with a valid checksum.
     */
    public static boolean isWholeFrame(byte[] data, int len) {
        if (data == null || len < MIN_FRAME || len > data.length || !isHeader(data[0], data[1])) {
            return false;
        }
        int frameLen = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        if (frameLen != len || data[len - 2] != 0x0D || data[len - 1] != 0x0A) {
            return false;
        }
        return checksum(data, 2, len - 3) == data[len - 3];
    }

    static boolean isHeader(byte b0, byte b1) {
        return (b0 == (byte) 0xC8 && b1 == (byte) 0x8C) || (b0 == (byte) 0xA5 && b1 == (byte) 0x5A);
    }

    /**
     * XOR of data[from..to).
     */
    static byte checksum(byte[] data, int from, int to) {
        byte sum = 0;
        for (int i = from; i < to; i++) {
            sum ^= data[i];
        }
        return sum;
    }

    /**
     * Takes bytes from queue until a whole frame is complete or timeout ms pass.
     *
     * @param isClean drop the bytes kept from earlier reads first
     * @return the frame, or null; read(null, 0, true) only clears
     */
    public synchronized byte[] read(AbstractQueue<Byte> queue, int timeout, boolean isClean) {
        if (isClean) {
            pending.reset();
        }
        if (queue == null) {
            return null;
        }
        // Counts 1 ms sleeps rather than reading a clock, so a paused test clock cannot stretch it.
        for (int waited = 0; ; waited++) {
            Byte b;
            while ((b = queue.poll()) != null) {
                pending.write(b);
                byte[] frame = takeFrame();
                if (frame != null) {
                    return frame;
                }
            }
            if (waited >= timeout) {
                return null;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    /**
     * Returns the frame the kept bytes complete, dropping bytes that cannot start one.
     */
    private byte[] takeFrame() {
        byte[] buf = pending.toByteArray();
        int start = 0;
        byte[] frame = null;
        while (buf.length - start >= 2) {
            if (!isHeader(buf[start], buf[start + 1])) {
                start++;
                continue;
            }
            if (buf.length - start < 4) {
                break;
            }
            int frameLen = ((buf[start + 2] & 0xFF) << 8) | (buf[start + 3] & 0xFF);
            if (frameLen < MIN_FRAME || frameLen > MAX_FRAME) {
                start++;
                continue;
            }
            if (buf.length - start < frameLen) {
                break;
            }
            byte[] candidate = Arrays.copyOfRange(buf, start, start + frameLen);
            if (isWholeFrame(candidate, frameLen)) {
                frame = candidate;
                start += frameLen;
                break;
            }
            start++;
        }
        pending.reset();
        pending.write(buf, start, buf.length - start);
        return frame;
    }
}
