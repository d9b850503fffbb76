package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import core.util.common.ByteFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Decodes tag records. One record: EPC length, EPC, TID length, TID, USER length, USER, then the
 * RSSI in hundredths of a dBm as a signed 2-byte big-endian number.
 */
public class UhfTagParser {
    private static final UhfTagParser instance = new UhfTagParser();

    public static UhfTagParser getInstance() {
        return instance;
    }

    /**
     * A tag from one frame of the continuous inventory stream, or null when the frame is not a
     * whole inventory frame.
     */
    public UHFTAGInfo parseContinuousInventoryTagData(byte[] frame) {
        if (frame == null) {
            return null;
        }
        byte[] payload = DefaultProtocolParser.payload(frame, DefaultProtocolParser.CMD_INVENTORY_TAG);
        List<UHFTAGInfo> tags = payload == null ? null : parseTags(payload, 0, 1);
        return tags == null ? null : tags.get(0);
    }

    /**
     * count records from data[offset..]; null when they do not fit. The list is modifiable.
     */
    List<UHFTAGInfo> parseTags(byte[] data, int offset, int count) {
        List<UHFTAGInfo> tags = new ArrayList<>();
        for (int n = 0; n < count; n++) {
            String[] fields = new String[3];
            for (int f = 0; f < 3; f++) {
                if (offset >= data.length || offset + 1 + (data[offset] & 0xFF) > data.length) {
                    return null;
                }
                int len = data[offset] & 0xFF;
                fields[f] = ByteFormat.bytesToHexString(Arrays.copyOfRange(data, offset + 1, offset + 1 + len), len);
                offset += 1 + len;
            }
            if (offset + 2 > data.length) {
                return null;
            }
            short rssi = (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
            offset += 2;
            UHFTAGInfo tag = new UHFTAGInfo();
            tag.setEPC(fields[0]);
            tag.setTid(fields[1]);
            tag.setUser(fields[2]);
            tag.setRssi(String.format(Locale.US, "%.2f", rssi / 100f));
            tags.add(tag);
        }
        return tags;
    }
}
