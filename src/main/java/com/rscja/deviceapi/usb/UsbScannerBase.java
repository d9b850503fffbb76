package com.rscja.deviceapi.usb;

import com.rscja.deviceapi.interfaces.KeyEventCallback;

/**
 * A USB device with keys: key presses reach the KeyEventCallback, commands get their reply frame.
 */
public abstract class UsbScannerBase extends UsbBase {
    public abstract void setKeyEventCallback(KeyEventCallback keyEventCallback);

    public abstract byte[] sendAndReceive(byte[] sendPackage, boolean isClean);
}
