package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN, not a device: a StandInReader on USB for Robolectric. The device has one interface with
 * a bulk IN and a bulk OUT endpoint of 64-byte packets. Tests run with the two shadows below:
 * Connection hands OUT transfers to the reader and fills IN transfers from its replies (and, while
 * continuous inventory runs, its inventory frames); Manager records permission requests so that
 * grant() can answer them as the system does.
 */
public class StandInUsb {
    public static final int VENDOR_ID = 0x1A86, PRODUCT_ID = 0x7523;
    static volatile StandInUsb attached;
    public final StandInReader reader;
    public final UsbDevice device;
    private final Context context;
    /** Packets the device has for the host, each sent whole as on a real bus. */
    private final LinkedBlockingDeque<byte[]> in = new LinkedBlockingDeque<>();
    /** The last CDC line coding the host set: baud rate (little-endian), stop bits, parity, data bits. */
    public volatile byte[] lineCoding;
    public volatile PendingIntent permissionRequest;

    private StandInUsb(StandInReader reader, Context context) {
        this.reader = reader;
        this.context = context;
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0, "StandIn", "UHF reader", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** Plugs the reader in, with or without the app's permission to use it. */
    public static StandInUsb attach(StandInReader reader, Context context, boolean permitted) {
        StandInUsb usb = new StandInUsb(reader, context);
        usbManager(context).addOrUpdateUsbDevice(usb.device, permitted);
        attached = usb;
        return usb;
    }

    private static ShadowUsbManager usbManager(Context context) {
        return shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
    }

    /** The user allows the permission request: the system grants it and sends the request's intent. */
    public void grant() throws PendingIntent.CanceledException {
        usbManager(context).addOrUpdateUsbDevice(device, true);
        permissionRequest.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    public void detach() {
        usbManager(context).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** A key on the device is pressed: it sends a key frame. */
    public void pressKey(int key) {
        send(StandInReader.keyFrame(key));
    }

    /** The device sends one packet to the host. */
    public void send(byte[] packet) {
        in.offer(packet);
    }

    private int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) throws InterruptedException {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] out = new byte[length];
            System.arraycopy(buffer, offset, out, 0, length);
            for (byte[] reply : reader.receive(out)) {
                send(reply);
            }
            return length;
        }
        byte[] packet = in.poll(Math.min(timeout, 50), TimeUnit.MILLISECONDS);
        if (packet == null) {
            for (byte[] frame : reader.inventoryRound()) {
                send(frame);
            }
            return -1;
        }
        int n = Math.min(length, packet.length);
        System.arraycopy(packet, 0, buffer, offset, n);
        if (n < packet.length) {
            in.offerFirst(Arrays.copyOfRange(packet, n, packet.length));
        }
        return n;
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            try {
                return attached.transfer(endpoint, buffer, offset, length, timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if (requestType == 0x21 && request == 0x20) {
                attached.lineCoding = buffer.clone();
            }
            return length;
        }
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            attached.permissionRequest = pi;
        }
    }
}
