package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import app.rfid.socket.SocketManage;

import com.rscja.deviceapi.DefaultProtocolParser;
import com.rscja.deviceapi.UhfLocation;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.uhfble.BluetoothLeData;
import com.rscja.deviceapi.uhfble.UhfBleReader;
import com.rscja.deviceapi.usb.UsbRxDevice;
import com.rscja.deviceapi.usb.UsbUhfDevice;
import com.rscja.deviceapi.usb.UsbUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The README's SDK example, run in Robolectric against the stand-in reader:
 * mvn -q test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealSleepSystemClock.class, StandInUsb.Connection.class, StandInUsb.Manager.class})
public class SdkExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInReader reader = new StandInReader();
        reader.field.add(new StandInReader.Tag("E20000172211014418900001", -52.5f));
        reader.field.add(new StandInReader.Tag("E20000172211014418900002", -71f));
        StandInBle.attach(reader, "00:11:22:33:AA:BB");

        // Bluetooth LE: connect, write then read USER memory, take an inventory list
        UhfBleReader uhf = UhfBleReader.getInstance();
        BluetoothLeData link = new BluetoothLeData(context);
        link.setConnectionStatusCallback(uhf);
        uhf.setBluetoothData(link);
        link.connect("00:11:22:33:AA:BB");
        System.out.println("status: " + uhf.getConnectStatus());
        System.out.println("write USER: " + uhf.writeData("00000000", 3, 0, 2, "CAFEF00D"));
        System.out.println("read USER:  " + uhf.readData("00000000", 3, 0, 2));
        uhf.startInventoryTag();
        for (UHFTAGInfo tag : uhf.readTagFromBufferList()) {
            System.out.println("tag " + tag.getEPC() + " RSSI " + tag.getRssi());
        }
        uhf.stopInventory();

        // Tag location: values 1..100 from the tag's averaged RSSI, every 500 ms
        UhfLocation location = new UhfLocation(context, uhf);
        location.startLocation2("E20000172211014418900001", 1, 32, value -> System.out.println("location " + value));
        for (int i = 0; i < 15; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        location.stopLocation();

        // TCP: a reader on the network
        DefaultProtocolParser parser = DefaultProtocolParser.getInstance();
        try (StandInTcpServer server = new StandInTcpServer(reader, 0)) {
            SocketManage manage = new SocketManage();
            manage.addObserver((observable, status) -> System.out.println("tcp " + status));
            manage.connect("127.0.0.1", server.port());
            System.out.println("tcp version: " + parser.parseVersionData(manage.sendAndReceive(parser.getVersionSendData())));
            manage.send(parser.getStartInventoryTagSendData());
            manage.startInventory();
            Thread.sleep(300);
            for (UHFTAGInfo tag = manage.pollTag(); tag != null; tag = manage.pollTag()) {
                System.out.println("tcp tag " + tag.getEPC() + " RSSI " + tag.getRssi());
            }
            manage.sendRaw(parser.getStopInventorySendData());
            manage.stop();
        }

        // USB: a UHF reader, then a key device
        StandInUsb usb = StandInUsb.attach(reader, context, false);
        UsbUhfDevice uhfUsb = new UsbUhfDevice(new UsbUtil());
        uhfUsb.initContext(context);
        UsbDevice device = uhfUsb.findUsbDevice(context, StandInUsb.VENDOR_ID, StandInUsb.PRODUCT_ID);
        System.out.println("usb open: " + uhfUsb.openDevice(device) + " (2: permission asked)");
        usb.grant();
        System.out.println("usb open: " + uhfUsb.openDevice(device));
        System.out.println("usb power: " + parser.parseGetPowerData(uhfUsb.sendAndReceive(parser.getPowerSendData())));
        uhfUsb.sendAndReceive(parser.getStartInventoryTagSendData());
        uhfUsb.startInventory();
        Thread.sleep(300);
        for (UHFTAGInfo tag = uhfUsb.readTag(); tag != null; tag = uhfUsb.readTag()) {
            System.out.println("usb tag " + tag.getEPC() + " RSSI " + tag.getRssi());
        }
        uhfUsb.writeData(parser.getStopInventorySendData());
        uhfUsb.stopInventory();
        uhfUsb.releaseDevice();

        UsbRxDevice keys = new UsbRxDevice(new UsbUtil());
        keys.initContext(context);
        keys.openDevice(device);
        keys.setKeyEventCallback(key -> System.out.println("usb key " + key));
        usb.pressKey(1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        keys.releaseDevice();
    }
}
