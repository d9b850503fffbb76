/*
 * Supplies the shared frame for USB transports: subclasses implement opening, writing, releasing
 * and the connection, while this class holds the connection status and the status and data
 * callbacks that subclasses use. Two helpers query the Android UsbManager. One finds the first
 * attached device matching a vendor and product id, and the other lists every attached device.
 */
package com.rscja.deviceapi.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;

import core.util.common.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class UsbBase {
    /**
     * Receiver for raw byte chunks. Wrapper classes install one on the transport they wrap through
     * setDataCallback.
     */
    interface DataCallback {
        public abstract void getData(byte[] rxBytes);
    }
    public static final String ACTION_USB_PERMISSION = "com.rscja.USB_PERMISSION";
    private String logTag = "";
    public abstract void initContext(Context context);
    public abstract int openDevice(UsbDevice dev);
    public abstract UsbDeviceConnection getConnection();

    public abstract int writeData(byte[] bytes);

    public abstract UsbDevice releaseDevice();
    /**
     * Starts as DISCONNECTED, and subclass status relays overwrite it when the transport reports a
     * change.
     */
    protected ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    protected ConnectionStatusCallback statusCallback = null;
    protected DataCallback dataCallback = null;

    /**
     * Returns the first device in the UsbManager map whose vendor and product ids both match, or
     * null for a null context or no match. With several identical devices, which one is returned
     * follows the HashMap iteration order.
     */
    public UsbDevice findUsbDevice(Context context, int vendorId, int productId) {
        if (context == null) {
            return null;
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceMap = manager.getDeviceList();
        for (UsbDevice usbDevice : deviceMap.values()) {
            if (usbDevice.getVendorId() == vendorId && usbDevice.getProductId() == productId) {
                DebugLog.log(logTag, "getUsbDevice getDeviceName= " + usbDevice.getDeviceName());
                return usbDevice;
            }
        }
        DebugLog.log(logTag, "getUsbDevice 没有对应的设备");
        return null;
    }
    /**
     * Copies every attached device into a new list, so an empty list means nothing is attached and
     * null only means a null context.
     */
    public synchronized List<UsbDevice> getDeviceList2(Context context) {
        if (context == null) {
            return null;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceMap.values().iterator();
        List<UsbDevice> usbDeviceList = new ArrayList<>();
        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();
            usbDeviceList.add(device);
            DebugLog.log(logTag, "getDeviceList getDeviceName=" + device.getDeviceName());
        }
        return usbDeviceList;
    }

    public void setStatusCallback(ConnectionStatusCallback connectionStatusCallback) {
        this.statusCallback = connectionStatusCallback;
    }
    public void setDataCallback(DataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }


    public ConnectionStatus getStatus2() {
        return status;
    }
}
