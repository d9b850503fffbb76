/*
 * Connects to a reader over Bluetooth LE at the address the launching intent gives, and hosts the
 * settings fragment. onCreate installs a status callback that forwards every status change to the
 * shared reader and, when the stored autoReconnect flag is set, connects again after a disconnect.
 * The reader is handed the link before the first connect. onDestroy ends the link.
 */
package com.example.uhf_bt;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.example.uhf_bt.ui.UhfSettingsFragment;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.uhfble.BluetoothLeData;
import com.rscja.deviceapi.uhfble.UhfBleReader;

/**
 * Shows the reader settings, connected over Bluetooth LE to the reader whose address the
 * launching intent gives in the extra "address".
 */
public class MainActivity extends FragmentActivity {
    public UhfBleReader uhf = UhfBleReader.getInstance();
    public boolean showRssi = false;
    private BluetoothLeData bluetoothData;
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bluetoothData = new BluetoothLeData(this);
        bluetoothData.setConnectionStatusCallback(new ConnectionStatusCallback<Object>() {
            @Override
            public void getStatus(ConnectionStatus connectionStatus, Object device) {
                uhf.getStatus(connectionStatus, device);
                if (connectionStatus == ConnectionStatus.DISCONNECTED && address != null
                        && PreferenceStore.getInstance(MainActivity.this).getBoolean("autoReconnect", false)) {
                    bluetoothData.connect(address);
                }
            }
        });
        uhf.setBluetoothData(bluetoothData);
        // Read only after the callback is installed; while address is null a disconnect never
        // triggers a reconnect, and with no extra nothing is connected.
        address = getIntent().getStringExtra("address");
        if (address != null) {
            bluetoothData.connect(address);
        }
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and a replace would swap it for a new one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new UhfSettingsFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before disconnecting, so a DISCONNECTED status that follows fails the address
        // check and is not answered with a reconnect.
        address = null;
        bluetoothData.disconnect();
        super.onDestroy();
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
