package com.rscja.deviceapi;

/**
 * The reader protocol of device type 1: the default protocol's commands and replies under the
 * header A5 5A.
 */
public class SecondaryProtocolParser extends DefaultProtocolParser {
    private static final SecondaryProtocolParser instance = new SecondaryProtocolParser();

    public static SecondaryProtocolParser getInstance() {
        return instance;
    }

    @Override
    protected byte[] header() {
        return new byte[]{(byte) 0xA5, (byte) 0x5A};
    }
}
