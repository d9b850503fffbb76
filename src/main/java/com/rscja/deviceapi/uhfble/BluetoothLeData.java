/*
 * Connects to a reader over GATT, enables notifications and then carries one command exchange at a
 * time. Connection runs as a chain of callbacks: connect starts it, onConnectionStateChange starts
 * service discovery, onServicesDiscovered writes the notification descriptor, and only
 * onDescriptorWrite sets writeCharacteristic and reports CONNECTED. sendAndReceive writes a frame
 * piece by piece, waiting for onCharacteristicWrite to release the written semaphore after each
 * piece. Notification bytes go from onCharacteristicChanged into the received queue, where
 * receiveBuffer assembles the reply. A disconnect clears writeCharacteristic, so later sends
 * return null until the chain completes again.
 */
package com.rscja.deviceapi.uhfble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.rscja.deviceapi.ReceiveBuffer;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.IBluetoothData;

import core.util.common.DebugLog;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The Bluetooth LE data link to a reader: frames go to the reader's write characteristic in pieces
 * of at most 20 bytes, replies come back as notifications of its notify characteristic.
 */
public class BluetoothLeData extends BluetoothGattCallback implements IBluetoothData {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor; writing it is what makes the
     * reader send notifications.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * 20 bytes is the payload of one write at the default ATT MTU of 23, less 3 bytes of header.
     */
    private static final int PIECE = 20;
    private final String logTag = "BluetoothLeData";
    private final Context context;
    private ConnectionStatusCallback<Object> statusCallback;
    private BluetoothGatt gatt;
    /**
     * Null until notifications are enabled and again after a disconnect; sendAndReceive treats
     * null as not connected.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Filled on the Bluetooth callback thread and drained by the thread in sendAndReceive, hence a
     * blocking queue.
     */
    private final LinkedBlockingQueue<Byte> received = new LinkedBlockingQueue<>();
    private final ReceiveBuffer receiveBuffer = new ReceiveBuffer();
    /**
     * One permit per acknowledged characteristic write; sendAndReceive waits on it between pieces.
     */
    private final Semaphore written = new Semaphore(0);

    public BluetoothLeData(Context context) {
        // The application context is kept, so the link does not hold an Activity alive.
        this.context = context.getApplicationContext();
    }

    public void setConnectionStatusCallback(ConnectionStatusCallback<Object> statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void connect(String address) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // autoConnect false makes a direct connection attempt; every GATT event for it comes back
        // to this object's callbacks.
        adapter.getRemoteDevice(address).connectGatt(context, false, this);
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    private void report(ConnectionStatus status) {
        if (statusCallback != null) {
            // The device is passed to the callback as a plain Object, or null before any GATT
            // exists.
            statusCallback.getStatus(status, gatt == null ? null : gatt.getDevice());
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        DebugLog.log(logTag, "onConnectionStateChange status=" + status + " newState=" + newState);
        // The gatt from the callback is stored so disconnect and sendAndReceive use the current
        // one.
        this.gatt = gatt;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // CONNECTED is not reported yet: the link is usable only after discovery and the
            // descriptor write succeed.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            writeCharacteristic = null;
            // The closed gatt stays stored, and report still reads its device for the DISCONNECTED
            // status.
            gatt.close();
            report(ConnectionStatus.DISCONNECTED);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        // A failed discovery or a reader without the service ends in a disconnect, which reaches
        // the callback as DISCONNECTED.
        if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
            gatt.disconnect();
            return;
        }
        BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
        // Both the local flag and the descriptor write are needed; the flag alone does not make
        // the reader send notifications.
        gatt.setCharacteristicNotification(notify, true);
        BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Set only now, so no command can go out before notifications are on and a reply
            // cannot be missed.
            writeCharacteristic = gatt.getService(SERVICE_UUID).getCharacteristic(WRITE_UUID);
            report(ConnectionStatus.CONNECTED);
        } else {
            gatt.disconnect();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Released on every write callback, whatever its status.
        written.release();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications may split a reply or join several; each byte is queued as it comes, and
        // frame boundaries are found later.
        for (byte b : characteristic.getValue()) {
            received.offer(b);
        }
    }

    /**
     * Drops what had come before, writes the frame and returns the first whole reply frame that
     * arrives within timeout ms, else null.
     */
    @Override
    public synchronized byte[] sendAndReceive(byte[] data, int timeout) {
        // Copied into a local so a disconnect that clears the field partway through cannot break
        // the loop.
        BluetoothGattCharacteristic characteristic = writeCharacteristic;
        if (characteristic == null || data == null) {
            return null;
        }
        // Clearing queued bytes and stale permits keeps an old reply or an old acknowledgement
        // from being taken for this exchange's.
        received.clear();
        receiveBuffer.read(null, 0, true);
        written.drainPermits();
        try {
            // A 45-byte frame goes out as 20, 20 and 5 bytes. Each piece waits for its
            // acknowledgement before the next, because GATT takes one write at a time.
            for (int i = 0; i < data.length; i += PIECE) {
                characteristic.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + PIECE)));
                // The timeout applies to each piece and again to the reply, so one call can wait
                // several times the timeout.
                if (!gatt.writeCharacteristic(characteristic) || !written.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                    return null;
                }
            }
        } catch (InterruptedException e) {
            return null;
        }
        // Hands the queue to receiveBuffer to collect one whole reply frame within the timeout.
        return receiveBuffer.read(received, timeout, false);
    }
}
