/*
 * Adapts a wrapped UsbBase transport for a scanner-style device by delegating open, write, release
 * and connection calls to it while taking over its callbacks. Every incoming chunk goes both into
 * a bounded byte queue and into a key-frame parser. sendAndReceive reads command responses from
 * that queue through ReceiveBuffer, and the parser posts recognised key presses to the main thread
 * for the KeyEventCallback. Status changes from the wrapped transport are mirrored into this
 * object's own status and forwarded to the callback registered on it.
 */
package com.rscja.deviceapi.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rscja.deviceapi.ReceiveBuffer;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.KeyEventCallback;

import core.util.common.ByteFormat;
import core.util.common.DebugLog;

import java.util.AbstractQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UsbRxDevice extends UsbScannerBase {
    private UsbBase usbBase = null;
    private ReceiveBuffer receiveBuffer = new ReceiveBuffer();
    private String logTag = "RxUsb";
    
    private final int keyCodeBase = 0;

    /**
     * Installs both relays on the wrapped transport, replacing whatever callbacks it held, so
     * input reaches this object only from construction on.
     */
    public UsbRxDevice(UsbBase usbBase) {
        this.usbBase = usbBase;
        usbBase.setDataCallback(new RxDataRelay());
        usbBase.setStatusCallback(new RxStatusRelay());
    }

    private KeyEventCallback keyCallback = null;
    /**
     * Holds received bytes until a response read drains them. At 10240 bytes, offer silently drops
     * further bytes.
     */
    private AbstractQueue<Byte> cacheQueue = new LinkedBlockingQueue<>(10240);
    private final int readTimeout = 500;

    private byte[] readBytes(int timeout, boolean isClean) {
        return receiveBuffer.read(cacheQueue, timeout, isClean);
    }

    /**
     * Bound to the main looper, so onKeyDown always runs on the UI thread, whichever thread
     * delivered the USB data.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                DebugLog.log(logTag, "getKeyData 按下按键：keycode=" + msg.arg1);
                if (keyCallback != null) {
                    keyCallback.onKeyDown(msg.arg1);
                }
            }
        }
    };

    private class RxDataRelay implements UsbBase.DataCallback {
        @Override
        public void getData(byte[] rxBytes) {
            cacheBytes(rxBytes);
            parseKeyFrame(rxBytes);
        }
    }

    
    /**
     * Scans one chunk for the key frame C8 8C 00 09 E6 key checksum 0D 0A, or the same frame with
     * the header A5 5A. The state starts at 0 on every call, so a frame split across two chunks is
     * not recognised, and a byte that breaks the sequence returns to state 0 without being
     * rechecked as a new header. Example: C8 8C 00 09 E6 01 EE 0D 0A reaches state 9 and posts key
     * 1.
     */
    private void parseKeyFrame(byte[] rxBytes) {
        boolean checksumOK=false;
        if (rxBytes == null)
            return;
        int checkSum = 0;
        int step = 0;
        int rxData = 0;
        byte keyValue = 0;
        for (int i = 0; i < rxBytes.length; i++) {
            rxData = rxBytes[i];
            rxData = rxData & 0x00FF;// 转换成0~255的范围

            switch (step) {
                case 0: // 起始
                	if(rxData==0xc8) {
                		step=1;
                		break;
                	}
                    // Alternative two-byte header: state 11 checks its second byte and then joins
                    // the common path at state 2.
                    if (rxData == 0xA5) {
                    	step=11;break;
                    }
                    
                    step = 0;
                    break;
                case 1:
                	if(rxData == 0x8C) {
                        step = 2;
                        break;
                	}
                    step = 0;
                    break;
                case 2:
                	if(rxData == 0x00) {
                        step = 3;
                        break;
                	}
                    step = 0;
                    break;
                case 3:
                	if(rxData == 0x09) {
                        step = 4;
                        break;
                	}
                    step = 0;
                    break;
                case 4: 
                	if(rxData == 0xE6) {
                        step = 5;
                        break;
                	}
                    step = 0;
                    break;
                case 5: // 键值数据
                	// Only key values 1 and 2 are accepted, and any other value drops the frame.
                	if(rxData == 0x01 || rxData == 0x02) {
                    	step = 6;keyValue=rxBytes[i];
                    	break;
                	}
                    step = 0;
                    break;
                case 6: // 校验数据
                    // 0x09 ^ 0xE6 ^ key, afresh for each frame in the chunk. Key 0x01 expects 0xEE
                    // and key 0x02 expects 0xED.
                    checkSum = 0 ^ 9 ^ 0xE6 ^ keyValue; //计算校验和
                    if (rxData == checkSum) {
                    	step = 7;
                    }else {
                    	step = 0;
                    }
                    break;
                case 7: 
                	if(rxData == 0x0D) {
                    	step = 8;
                    	break;
                	}
                	step = 0;
                    break;
                case 8: 
                	if(rxData == 0x0A) {
                        checksumOK=true;
                        step = 9;
                        break;
                	}
                    step = 0;
                    break;
                case 11:
                	if(rxData == 0x5A) {
                    	step = 2;
                    	break;
                	}
                    step = 0;
                    break;
            }

            // Stops at the first complete frame, so a chunk holding two key frames reports only
            // the first.
            if (step == 9) {
                break;
            }
        }
        if (checksumOK) {// 触发
        	// what 0 selects the key branch in handleMessage, and arg1 carries the key value.
        	Message message = handler.obtainMessage(0, keyValue, -1);
            handler.sendMessage(message);
        }
    }

    private class RxStatusRelay implements ConnectionStatusCallback {

        @Override
        public void getStatus(final ConnectionStatus connectionStatus, Object device) {
            // Writes this wrapper's own status field, so getStatus2 on this object reflects the
            // wrapped transport's last report.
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

    private void clearCache() {
        DebugLog.log(logTag, "cleanCache()");
        cacheQueue.clear();
    }

    @Override
    public int openDevice(UsbDevice usbDevice) {
        return usbBase.openDevice(usbDevice);

    }

    @Override
    public int writeData(byte[] writeBytes) {
        return usbBase.writeData(writeBytes);
    }

    @Override
    public UsbDevice releaseDevice() {
        // The queue is cleared after releasing so that bytes left from the old session cannot be
        // read as the next response.
        UsbDevice dev=usbBase.releaseDevice();
        clearCache();
        return dev;
    }
    
    @Override
    public void setKeyEventCallback(KeyEventCallback keyEventCallback) {
    	this.keyCallback=keyEventCallback;
    }

	/**
	 * Synchronized so that concurrent commands do not share the queue between one write and its
	 * read. With isClean the queue is emptied first. A write result of zero or less returns null
	 * without reading; otherwise the 500 ms read result is returned, which may be null.
	 */
	@Override
	public synchronized byte[] sendAndReceive(byte[] sendPackage, boolean isClean) {
		DebugLog.log(logTag, "sendAndReceive clean="+isClean);
		if(isClean) {
        	clearCache();
        }
        if (writeData(sendPackage) > 0) {
            byte[] rspBytes = readBytes(readTimeout, isClean);
            if(DebugLog.isDebug()) {
	            if (rspBytes != null) {
	                DebugLog.log(logTag, "接受返回的数据： " + ByteFormat.bytesToHexString(rspBytes, rspBytes.length));
	            } else {
	                DebugLog.log(logTag, "接受返回的数据：null");
	            }
            }
            return rspBytes;
        }
        return null;
	}

    @Override
    public void initContext(Context context) {
        usbBase.initContext(context);
    }

    @Override
    public UsbDeviceConnection getConnection() {
        return usbBase.getConnection();
    }

}
