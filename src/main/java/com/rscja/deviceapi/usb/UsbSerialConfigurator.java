package com.rscja.deviceapi.usb;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * Sets the serial line of a USB CDC ACM reader: 115200 baud, 8 data bits, no parity, 1 stop bit.
 */
public class UsbSerialConfigurator {
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int BAUD_RATE = 115200;
    private final UsbDeviceConnection connection;

    public UsbSerialConfigurator(UsbDeviceConnection connection) {
        this.connection = connection;
    }

    public void setParameters() throws IOException {
        byte[] lineCoding = {(byte) BAUD_RATE, (byte) (BAUD_RATE >> 8), (byte) (BAUD_RATE >> 16), (byte) (BAUD_RATE >> 24),
                0 /* 1 stop bit */, 0 /* no parity */, 8 /* data bits */};
        if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, 0, lineCoding, lineCoding.length, 500) < 0) {
            throw new IOException("SET_LINE_CODING failed");
        }
        // DTR and RTS on
        if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_CONTROL_LINE_STATE, 0x03, 0, null, 0, 500) < 0) {
            throw new IOException("SET_CONTROL_LINE_STATE failed");
        }
    }
}
