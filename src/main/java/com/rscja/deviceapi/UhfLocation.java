/*
 * Turns a running tag inventory, filtered to one tag, into a proximity value that is delivered to
 * a callback on the main thread. startLocation2 sets the reader filter, starts inventory and
 * spawns a sampling thread. That thread drains tag reads and, every 500 ms, posts either the
 * average RSSI or an empty-window message to the handler. The handler converts each average to a
 * location value and, if no new average arrives within a second, lowers it step by step. The
 * volatile running flag is shared by the caller, the sampling loop and stopLocation, which clears
 * it, stops inventory and rewrites the filter.
 */
package com.rscja.deviceapi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IUHF;
import com.rscja.deviceapi.interfaces.IUHFLocationCallback;
import com.rscja.deviceapi.interfaces.IUhfBle;

import java.util.ArrayList;
import java.util.List;

import core.util.common.DebugLog;
import core.util.common.NumberUtil;

public class UhfLocation {
    private LocationHandler handler;
    private IUHF uhf;
    private IUhfBle bleUhf;
    private IUHFLocationCallback callback;

    private final int stateIdle = 0;
    private final int stateActive = 1;
    private final int stateError = 2;

    /**
     * Last value reported to the callback, read and written only by the handler on the main
     * looper; the decay steps start from it.
     */
    private int locationValue = 0;

    /**
     * Volatile so the sampling thread sees stopLocation's false and leaves its loop.
     */
    private volatile boolean running = false;

    private TagSamplingThread samplingThread;
    private final String logTag = "UhfLocation";

    public UhfLocation(Context context, IUHF uhf) {
        // Bound to the context's main looper, so every callback runs on the main thread.
        handler = new LocationHandler(context);
        this.uhf = uhf;
        // Readers that also implement IUhfBle are drained in batches; all others are read one tag
        // at a time.
        if (uhf instanceof IUhfBle) {
            bleUhf = (IUhfBle) uhf;
        }
    }

    // Maps an averaged RSSI to a location value clamped to 1..100
    private int toLocationValue(float rssi) {

        // For example, -60 gives (-60 + 80) * 2.25 = 45. Anything at or below -80 clamps to 1, and
        // -35.5 or stronger clamps to 100.
        float value = (rssi + 100 - 20) * 2.25f;
        value = NumberUtil.round(2, value);
        // The cast truncates, so 45.9 becomes 45.
        return (int) (value > 100 ? 100 : (value < 1 ? 1 : value));
    }

    /**
     * Always returns true; the reader is touched only if a location run is active.
     */
    public boolean stopLocation() {
        if (running) {
            running = false;
            if (uhf != null) {
                boolean succ = uhf.stopInventory();
                DebugLog.log(logTag, "stopLocation result=" + succ);
                if (samplingThread != null) {
                    // The thread is not joined; it exits on its own once it sees running as false.
                    SystemClock.sleep(10);
                    samplingThread = null;
                }

                SystemClock.sleep(100);
                // The filter is rewritten with a zero-bit mask after a pause, so later inventories
                // are not held to the located tag's mask.
                uhf.setFilter(1, 32, 0, "00");
            }

        }

        return true;
    }

    /**
     * Returns false if the reader is null, already working or not connected, or if the filter or
     * inventory start fails. The callback is stored before these checks, so it is replaced even
     * when the start fails.
     */
    public boolean startLocation2(String epc, int bank, int wordPtr, IUHFLocationCallback callback) {
        if (TextUtils.isEmpty(epc)) {
            throw new IllegalArgumentException("label is null!");
        }

        // The mask length is in bits, four per hex character given. Odd-length hex gets a trailing
        // "0" so it fills whole bytes; for example, "ABC" is sent as "ABC0" with a 12-bit mask.
        int maskBits = epc.length() * 4;
        if (epc.length() % 2 == 1) {
            epc = epc + "0";
        }

        this.callback = callback;

        if (uhf != null) {
            if (uhf.isWorking()) {
                DebugLog.log(logTag, "startLocation() already start!");
                return false;
            }

            if (uhf.getConnectStatus() != ConnectionStatus.CONNECTED) {
                DebugLog.log(logTag, "startLocation() DISCONNECTED ");
                return false;
            }

            if (!uhf.setFilter(bank, wordPtr, maskBits, epc)) {
                DebugLog.log(logTag, "setFilter() fail!");
                return false;
            }

            if (uhf.startInventoryTag()) {
                DebugLog.log(logTag, "startLocation true");
                running = true;
                // stopLocation nulls this reference, so each new run gets a fresh thread.
                if (samplingThread == null) {
                    DebugLog.log(logTag, "startLocation 111");
                    samplingThread = new TagSamplingThread();
                    samplingThread.start();
                }
                return true;
            } else {
                DebugLog.log(logTag, "startLocation fail");
            }

        }
        return false;
    }

    private class TagSamplingThread extends Thread {
        @Override
        public void run() {
            List<UHFTAGInfo> rssiList = new ArrayList<UHFTAGInfo>();
            long sampleTime = SystemClock.uptimeMillis();
            while (running) {
                UHFTAGInfo info = null;
                if (bleUhf != null) {
                    List<UHFTAGInfo> tagList = bleUhf.readTagFromBufferList_EpcTidUser();
                    if (tagList != null && tagList.size() > 0) {
                        for (UHFTAGInfo tag : tagList) {
                            // Reads with no RSSI or "N/A" are skipped, so the later parseFloat
                            // only sees numeric strings.
                            if (!TextUtils.isEmpty(tag.getRssi()) && !tag.getRssi().equals("N/A")) {
                                rssiList.add(tag);
                            }
                        }
                    } else {
                        // Waits 1 ms on an empty buffer so the loop does not spin.
                        SystemClock.sleep(1);
                    }

                } else {
                    info = uhf.readTagFromBuffer();

                    if (info != null) {
                        if (!TextUtils.isEmpty(info.getRssi()) && !info.getRssi().equals("N/A")) {
                            rssiList.add(info);
                        }
                    } else {
                        SystemClock.sleep(1);
                    }
                }

                // rssi 采样周期为 500ms
                if (SystemClock.uptimeMillis() - sampleTime >= 500) {
                    if (rssiList.size() > 0) {
                        float rssiValue = 0;
                        for (int i = 0; i < rssiList.size(); i++) {
                            rssiValue += Float.parseFloat(rssiList.get(i).getRssi());
                        }

                        // For example, reads of -50 and -60 average to -55.
                        rssiValue = rssiValue / rssiList.size();

                        rssiValue = NumberUtil.round(2, rssiValue);
                        handler.sendMessage(handler.obtainMessage(0, rssiValue));
                    } else {
                        handler.sendMessage(handler.obtainMessage(2, 0F));
                    }

                    // The window restarts from now rather than from its old boundary, so windows
                    // can run slightly past 500 ms.
                    sampleTime = SystemClock.uptimeMillis();
                    rssiList.clear();
                }

            }
        }
    }

    private class LocationHandler extends Handler {
        public LocationHandler(Context context) {
            super(context.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case 0:
                handler.removeMessages(1);
                float rssi = (Float) msg.obj;
                locationValue = toLocationValue(rssi);
                if (locationValue < 0)
                    locationValue = 0;
                if (callback != null) {
                    callback.getLocationValue(locationValue);
                }
                handler.sendEmptyMessageDelayed(1, 1000);
                break;

            case 1:
                // 逐步衰减定位值，直到为 0
                locationValue -= 4;
                if (locationValue < 0)
                    locationValue = 0;
                if (callback != null) {
                    callback.getLocationValue(locationValue);
                }
                if (locationValue > 0) {

                    handler.sendEmptyMessageDelayed(1, 100);
                }

                break;
            // Reports 0 without changing locationValue or removing a pending decay message, so a
            // decay already under way keeps running.
            case 2:
                // 采样周期内没有收到标签时回调 0
                if (callback != null) {
                    callback.getLocationValue(0);
                }
            }
        }

    }

}
