/*
 * Abstract UHF reader transport that adds command exchange, writing with optional cache clearing,
 * tag retrieval and inventory start and stop to UsbBase.
 */
package com.rscja.deviceapi.usb;

import com.rscja.deviceapi.entity.UHFTAGInfo;

public abstract class UsbUhfBase extends UsbBase{
    public abstract byte[] sendAndReceive(byte[] sendPackage, boolean isClean);
    public abstract int writeData(byte[] writeBytes, boolean isClean);

    public abstract byte[] sendAndReceive(byte[] sendPackage);

    public abstract UHFTAGInfo readTag();

    public abstract void startInventory();
    public abstract void stopInventory();
}
