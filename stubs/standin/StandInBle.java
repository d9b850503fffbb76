/*
 * Hooks Robolectric's GATT connection to one device address: each new connection gets a service
 * with a notify characteristic and a write characteristic, and the app's callback is wrapped so
 * that every characteristic write goes to the reader and each reply returns as notifications of at
 * most 20 bytes.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.rscja.deviceapi.uhfble.BluetoothLeData;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

/**
 * STAND-IN, not a device: attaches a StandInReader at a Bluetooth address through Robolectric's
 * GATT shadows. A connection to the address finds the reader's service; each frame written to it
 * goes to the reader, whose replies come back as notifications through the app's GATT callback.
 */
public class StandInBle {
    private final StandInReader reader;
    private final String address;
    private volatile BluetoothGatt gatt;
    public volatile int connections;

    private StandInBle(StandInReader reader, String address) {
        this.reader = reader;
        this.address = address;
    }

    public static StandInBle attach(StandInReader reader, String address) {
        StandInBle ble = new StandInBle(reader, address);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(ble::onNewGattConnection);
        return ble;
    }

    /** The link drops, as when the reader goes out of range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        connections++;
        BluetoothGattService service = new BluetoothGattService(BluetoothLeData.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothLeData.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeData.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothLeData.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] written = characteristic.getValue();
                app.onCharacteristicWrite(g, characteristic, status);
                // Replies arrive synchronously inside the write callback, on the writer's thread,
                // whereas Android delivers GATT callbacks asynchronously.
                for (byte[] reply : reader.receive(written)) {
                    for (int i = 0; i < reply.length; i += 20) {
                        byte[] piece = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20));
                        notify.setValue(piece);
                        app.onCharacteristicChanged(g, notify, piece);
                    }
                }
            }
        });
        shadow.notifyConnection(address);
    }
}
