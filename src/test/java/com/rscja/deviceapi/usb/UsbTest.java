/*
 * Exercises the USB layer against StandInUsb, whose Robolectric shadows replace the USB connection
 * and manager. RealSleepSystemClock makes SystemClock.sleep take real time. UsbUtil is checked for
 * permission, opening, packet writes, received data, release and detach. UsbUhfDevice is checked
 * for command replies and a streamed inventory, and UsbRxDevice for key frames delivered on the
 * main thread. Waits pair a real sleep with running the tasks posted to the main looper.
 */
package com.rscja.deviceapi.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.rscja.deviceapi.DefaultProtocolParser;
import com.rscja.deviceapi.ReceiveBuffer;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.RealSleepSystemClock;
import standin.StandInReader;
import standin.StandInUsb;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealSleepSystemClock.class, StandInUsb.Connection.class, StandInUsb.Manager.class})
public class UsbTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DefaultProtocolParser parser = DefaultProtocolParser.getInstance();
    private final StandInReader reader = new StandInReader();
    // Status callbacks in arrival order. In the first test, release and detach add one each.
    private final List<Object> statuses = new CopyOnWriteArrayList<>();

    // Gives other threads 20 ms of real time, then runs whatever has been posted to the main
    // looper.
    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void usbUtilAsksPermissionOpensWritesInPacketsReceivesAndReleases() throws Exception {
        // With false the first open must ask for permission. The other tests pass true and their
        // first open returns 0.
        StandInUsb usb = StandInUsb.attach(reader, context, false);
        UsbUtil util = new UsbUtil();
        util.initContext(context);
        assertSame(usb.device, util.findUsbDevice(context, StandInUsb.VENDOR_ID, StandInUsb.PRODUCT_ID));
        // A wrong product id finds no device.
        assertNull(util.findUsbDevice(context, StandInUsb.VENDOR_ID, 1));
        assertEquals(1, util.getDeviceList2(context).size());
        // 2 means permission was asked for; the request is a pending intent carrying
        // ACTION_USB_PERMISSION. After the grant and an idle, the same open returns 0.
        assertEquals(2, util.openDevice(usb.device));
        assertEquals(UsbBase.ACTION_USB_PERMISSION, shadowOf(usb.permissionRequest).getSavedIntent().getAction());
        usb.grant();
        idle();
        assertEquals(0, util.openDevice(usb.device));

        List<Byte> received = new CopyOnWriteArrayList<>();
        // Bytes may arrive in several chunks, so they are joined here and parsed only after the
        // wait below.
        util.setDataCallback(bytes -> {
            for (byte b : bytes) received.add(b);
        });
        util.setStatusCallback((status, device) -> statuses.add(status));
        reader.boot = reader.updating = true;
        assertTrue(util.writeData(parser.uhfUpdatingSendData(new byte[92])) > 0); // 100 bytes: two packets
        for (int i = 0; i < 100 && received.size() < 9; i++) idle();
        // The reader counted all 92 payload bytes, so both packets arrived.
        assertEquals(92, reader.firmwareBytes);
        byte[] reply = new byte[received.size()];
        for (int i = 0; i < reply.length; i++) reply[i] = received.get(i);
        assertTrue(parser.parseUHFUpdatingData(reply));

        // Release hands back the device, reports DISCONNECTED and drops the connection. Reopening
        // then returns 0 at once, as permission was already granted.
        assertSame(usb.device, util.releaseDevice());
        assertEquals(ConnectionStatus.DISCONNECTED, statuses.get(0));
        assertNull(util.getConnection());
        assertEquals(0, util.openDevice(usb.device));
        // A second device with other ids. Its detach broadcast must leave this connection open,
        // while detaching the opened device closes it and adds the second status.
        UsbDevice other = new UsbDevice.Builder("/dev/bus/usb/001/003", 1, 2, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], "0002", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0002";
                    }
                });
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
        idle();
        assertNotNull(util.getConnection());
        usb.detach();
        idle();
        assertNull(util.getConnection());
        assertEquals(2, statuses.size());
    }

    @Test
    public void uhfDeviceSetsTheSerialLineAnswersAndStreamsAnInventory() throws Exception {
        reader.field.add(new StandInReader.Tag("E20000172211014418900001", -52.5f));
        reader.field.add(new StandInReader.Tag("E20000172211014418900002", -61f));
        StandInUsb usb = StandInUsb.attach(reader, context, true);
        UsbUhfDevice device = new UsbUhfDevice(new UsbUtil());
        device.initContext(context);
        assertEquals(0, device.openDevice(device.findUsbDevice(context, StandInUsb.VENDOR_ID, StandInUsb.PRODUCT_ID)));
        // Opening sets up the serial line, and the reader records the line-coding bytes it
        // received for comparison.
        assertArrayEquals(new byte[]{0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8}, usb.lineCoding);
        assertTrue(parser.parseSetPowerData(device.sendAndReceive(parser.setPowerSendData(17))));
        assertEquals(17, parser.parseGetPowerData(device.sendAndReceive(parser.getPowerSendData())));

        // The start command gets a reply, and then startInventory puts the device into streaming
        // tags.
        assertTrue(device.sendAndReceive(parser.getStartInventoryTagSendData()) != null);
        device.startInventory();
        Set<String> seen = new TreeSet<>();
        // A TreeSet sorts the EPC and RSSI pairs, so arrival order and repeats don't matter. It
        // polls up to 300 times, 10 ms apart.
        for (int i = 0; i < 300 && seen.size() < 2; i++) {
            UHFTAGInfo tag = device.readTag();
            if (tag == null) Thread.sleep(10);
            else seen.add(tag.getEPC() + " " + tag.getRssi());
        }
        assertEquals("[E20000172211014418900001 -52.50, E20000172211014418900002 -61.00]", seen.toString());
        // While tags stream, sendAndReceive gives null, so the stop command goes out through
        // writeData.
        assertNull(device.sendAndReceive(parser.getPowerSendData()));
        assertTrue(device.writeData(parser.getStopInventorySendData()) > 0);
        device.stopInventory();
        // Waits up to 500 ms for the reader to stop. After that, request and reply work again, and
        // the power set earlier is still 17.
        for (int i = 0; i < 50 && reader.running; i++) Thread.sleep(10);
        assertEquals(false, reader.running);
        assertEquals(17, parser.parseGetPowerData(device.sendAndReceive(parser.getPowerSendData())));
        device.releaseDevice();
    }

    @Test
    public void keyFramesReachTheCallbackOnTheMainThreadAndCommandsAreAnswered() throws Exception {
        StandInUsb usb = StandInUsb.attach(reader, context, true);
        // UsbRxDevice reads key frames from the same reader.
        UsbRxDevice device = new UsbRxDevice(new UsbUtil());
        device.initContext(context);
        assertEquals(0, device.openDevice(usb.device));
        List<Integer> keys = new CopyOnWriteArrayList<>();
        device.setKeyEventCallback(key -> {
            // If the callback ran on another thread, this assertion would throw before the key is
            // added, and the later check of keys would fail.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            keys.add(key);
        });
        usb.pressKey(1);
        for (int i = 0; i < 50 && keys.isEmpty(); i++) idle();
        // Key 2's frame with byte 6 flipped fails the frame check. A valid key 2 frame under A5 5A
        // follows it in the same 18-byte packet.
        byte[] badSum = StandInReader.keyFrame(2);
        badSum[6] ^= 0x01;
        byte[] badThenSecondary = Arrays.copyOf(badSum, 18); // one packet: a bad frame, then key 2 under A5 5A
        System.arraycopy(StandInReader.keyFrame(2), 0, badThenSecondary, 9, 9);
        badThenSecondary[9] = (byte) 0xA5;
        badThenSecondary[10] = 0x5A;
        usb.send(badThenSecondary);
        for (int i = 0; i < 50 && keys.size() < 2; i++) idle();
        // The bad frame adds no key, yet the valid frame behind it in the same packet still
        // arrives.
        assertEquals("[1, 2]", keys.toString());
        // A command reply still comes back as one whole frame on a device that is also reading key
        // frames.
        byte[] reply = device.sendAndReceive(parser.getVersionSendData(), true);
        assertTrue(ReceiveBuffer.isWholeFrame(reply, reply.length));
        assertEquals("StandIn-UHF 1.0", parser.parseVersionData(reply));
        device.releaseDevice();
    }
}
