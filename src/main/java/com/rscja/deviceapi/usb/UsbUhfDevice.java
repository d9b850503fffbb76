/*
 * Adapts a wrapped UsbBase transport for a UHF reader: incoming chunks go into a bounded byte
 * queue, and opening also sets serial parameters on the connection. Outside inventory,
 * sendAndReceive clears the queue, writes a command and reads the reply through ReceiveBuffer with
 * a 500 ms timeout. During inventory, a background thread keeps reading the queue in 10 ms slices,
 * parses each slice into a tag and queues it for readTag. Meanwhile, the one-argument
 * sendAndReceive is refused.
 */
package com.rscja.deviceapi.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.SystemClock;

import com.rscja.deviceapi.ReceiveBuffer;
import com.rscja.deviceapi.UhfTagParser;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;

import core.util.common.ByteFormat;
import core.util.common.DebugLog;

import java.util.AbstractQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UsbUhfDevice extends UsbUhfBase {
    private UsbBase usbBase = null;
    private ReceiveBuffer receiveBuffer = new ReceiveBuffer();
    private String logTag = "UrxUsb";
    private UhfTagParser parser = UhfTagParser.getInstance();

    public UsbUhfDevice(UsbBase usbBase) {
        this.usbBase = usbBase;
        usbBase.setDataCallback(new UhfDataRelay());
        usbBase.setStatusCallback(new UhfStatusRelay());
    }


    private final int readTimeout = 500;
    private AbstractQueue<Byte> cacheQueue = new LinkedBlockingQueue<>(10240);


    private byte[] readBytes(int timeout, boolean isClean) {
        return receiveBuffer.read(cacheQueue, timeout, isClean);
    }

    /**
     * Holds tags parsed by the inventory thread. readTag polls it and gets null when it is empty,
     * and offer drops tags once 10240 are waiting.
     */
    private LinkedBlockingQueue<UHFTAGInfo> tagQueue = new LinkedBlockingQueue<>(10240);

    private class UhfDataRelay implements UsbBase.DataCallback {
        @Override
        public void getData(byte[] rxBytes) {
            cacheBytes(rxBytes);
        }
    }

    private class UhfStatusRelay implements ConnectionStatusCallback {
        @Override
        public void getStatus(ConnectionStatus connectionStatus, Object device) {
            status = connectionStatus;
            if (statusCallback != null) {
                statusCallback.getStatus(connectionStatus, device);
            }
        }
    }

    private void cacheBytes(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            cacheQueue.offer(data[i]);
        }
    }

    /**
     * Besides emptying the queue, this calls receiveBuffer.read with a null queue, a zero timeout
     * and the clean flag.
     */
    private void clearCache() {
        DebugLog.log(logTag, "cleanCache()");
        cacheQueue.clear();
        this.receiveBuffer.read(null, 0, true);
    }


    private Thread inventoryThread = null;
    private volatile boolean inventoryRunning = false;

    private void startInventoryThread() {
        if (null == inventoryThread) {
            inventoryThread = new InventoryThread();
            inventoryThread.start();
        }
    }

    /**
     * interrupt only signals the thread; the loop itself ends when inventoryRunning turns false.
     */
    private void stopInventoryThread() {
        if (inventoryThread != null) {
            inventoryThread.interrupt();
        }
        inventoryThread = null;
    }


    @Override
    public int openDevice(UsbDevice usbDevice) {
        int rsp = usbBase.openDevice(usbDevice);
        // Serial parameters are set only after a successful open (0). A configuration failure
        // releases the device and the open returns -1.
        if(rsp==0) {
            UsbSerialConfigurator configurator=new UsbSerialConfigurator(getConnection());
            try {
                configurator.setParameters();
            } catch (Exception e) {
                DebugLog.logError(this.logTag,"设置串口参数异常!");
                usbBase.releaseDevice();
                rsp = -1;
            }
        }
        return rsp;
    }

    /**
     * Always clears the queue before writing, so sendAndReceive clears it even when isClean is
     * false.
     */
    @Override
    public int writeData(byte[] writeBytes) {
        return writeData(writeBytes,true);
    }

    @Override
    public UsbDevice releaseDevice() {
        UsbDevice dev = usbBase.releaseDevice();
        clearCache();
        return dev;
    }

    @Override
    public synchronized byte[] sendAndReceive(byte[] sendPackage, boolean isClean) {
        DebugLog.log(this.logTag, "sendAndReceive isClean=" + isClean);
        if (isClean) {
            clearCache();
        }
        // writeData clears the cache again here, so any bytes received before this write are
        // discarded whatever isClean was.
        if (writeData(sendPackage) > 0) {
            byte[] rspBytes = readBytes(readTimeout, isClean);
            if (DebugLog.isDebug()) {
                if (rspBytes != null) {
                    DebugLog.log(this.logTag, "接受返回的数据： " + ByteFormat.bytesToHexString(rspBytes, rspBytes.length));
                } else {
                    DebugLog.log(this.logTag, "接受返回的数据：null");
                }
            }
            return rspBytes;
        }
        return null;
    }

    @Override
    public int writeData(byte[] writeBytes, boolean isClean) {
        if (isClean) {
            clearCache();
        }
        return usbBase.writeData(writeBytes);
    }

    @Override
    public void initContext(Context context) {
        usbBase.initContext(context);
    }

    @Override
    public byte[] sendAndReceive(byte[] sendPackage) {
        // Refused during inventory because the inventory thread drains the same queue and would
        // consume the reply.
        if (inventoryRunning) {
            DebugLog.log(this.logTag, "操作失败,当前盘点中!");
            return null;
        }
        return sendAndReceive(sendPackage, true);

    }

    @Override
    public UsbDeviceConnection getConnection() {
        return usbBase.getConnection();
    }

    @Override
    public UHFTAGInfo readTag() {
        return tagQueue.poll();
    }

    @Override
    public void startInventory() {
        // Clearing before starting keeps leftover command replies from being parsed as tags. No
        // command is sent to the reader here.
        if (!inventoryRunning) {
            clearCache();
            inventoryRunning = true;
            startInventoryThread();
        }
    }
    @Override
    public void stopInventory() {
        // The flag goes false first, and the 100 ms sleep gives the loop time to finish its
        // current 10 ms read before the thread reference is dropped.
        inventoryRunning = false;
        SystemClock.sleep(100);
        stopInventoryThread();
    }

    private class InventoryThread extends Thread {
        @Override
        public void run() {
            while (inventoryRunning) {
                // Reads with isClean false. Each slice, possibly null, is handed to the parser,
                // and only a non-null result is queued.
                byte[] tagData = readBytes(10, false);
                UHFTAGInfo tag = parser.parseContinuousInventoryTagData(tagData);
                if (tag != null) {
                    tagQueue.offer(tag);
                }
            }
        }
    }
}
