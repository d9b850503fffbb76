/*
 * Drives the settings controls of MainActivity under Robolectric against a StandInReader reached
 * through StandInBle. Each test asserts the reader state a click leaves, or what the screen shows
 * after a value is read back. JUnit builds a fresh test object for every test, so each test gets a
 * new reader and link from the field initializers. start() opens the screen connected to them.
 * Tests that build the activity directly do not go through AppLauncher, and in
 * refusedSetShowsTheFailToast every set fails. Read-back results are checked only after
 * AppLauncher.idle(); set results are checked straight after the click.
 */
package com.example.uhf_bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.rscja.deviceapi.interfaces.ConnectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AppLauncher;
import standin.StandInBle;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final StandInReader reader = new StandInReader();
    private final StandInBle ble = StandInBle.attach(reader, AppLauncher.ADDRESS);
    private MainActivity activity;

    private void start() throws InterruptedException {
        activity = AppLauncher.start(reader);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void screenOpensWithSpinnersFilledFromTheArrays() {
        // Built without start(): the spinners are filled from resources alone, with no reader
        // involved.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(6, spinner(R.id.SpinnerMode).getCount());
        assertEquals(activity.getResources().getStringArray(R.array.arrayPower).length, spinner(R.id.spPower).getCount());
        assertEquals("ISO 18000-6C", spinner(R.id.spProtocol).getItemAtPosition(0));
    }

    @Test
    public void screenOpensConnectedAndReadsTheReader() throws InterruptedException {
        // Preset before start() so the screen shows these values once it opens connected.
        reader.frequencyMode = 22;
        reader.power = 26;
        reader.protocol = 1;
        reader.cw = 1;
        start();
        assertEquals(ConnectionStatus.CONNECTED, activity.uhf.getConnectStatus());
        // Frequency mode 22 maps to spinner position 4; the protocol code equals its spinner
        // position, and cw 1 checks the box.
        assertEquals(4, spinner(R.id.SpinnerMode).getSelectedItemPosition());
        assertEquals("26", spinner(R.id.spPower).getSelectedItem());
        assertEquals(1, spinner(R.id.spProtocol).getSelectedItemPosition());
        assertTrue(((CheckBox) activity.findViewById(R.id.cbContinuousWave)).isChecked());
    }

    @Test
    public void frequencyRegionIsSetAndRead() throws InterruptedException {
        start();
        spinner(R.id.SpinnerMode).setSelection(5);
        click(R.id.BtSetFre);
        // Spinner position 5 sends mode 50, and a read of mode 1 selects position 0.
        assertEquals(50, reader.frequencyMode);
        reader.frequencyMode = 1;
        click(R.id.BtGetFre);
        AppLauncher.idle();
        assertEquals(0, spinner(R.id.SpinnerMode).getSelectedItemPosition());
    }

    @Test
    public void hopListFollowsTheRegionAndTheChosenHopIsSet() throws InterruptedException {
        start();
        click(R.id.rbBRA);
        // The BRA region lists 5 hops, and the third of them, position 2, reaches the reader as
        // 915750 kHz.
        assertEquals(5, spinner(R.id.spFreHop).getCount());
        spinner(R.id.spFreHop).setSelection(2);
        click(R.id.btnSetFreHop);
        assertEquals(915750, reader.hopKHz);
        click(R.id.rbUsHop);
        // Switching region refills the list, and its first entry shows the new region's range.
        assertEquals("902.75", spinner(R.id.spFreHop).getItemAtPosition(0));
        click(R.id.rbOtherHop);
        assertEquals("840.125", spinner(R.id.spFreHop).getItemAtPosition(0));
    }

    @Test
    public void powerIsSetAndRead() throws InterruptedException {
        start();
        spinner(R.id.spPower).setSelection(3);
        click(R.id.btnSetPower);
        // Power spinner position 3 holds 20; reading power 25 back selects the item "25".
        assertEquals(20, reader.power);
        reader.power = 25;
        click(R.id.btnGetPower);
        AppLauncher.idle();
        assertEquals("25", spinner(R.id.spPower).getSelectedItem());
    }

    @Test
    public void protocolIsSetAndRead() throws InterruptedException {
        start();
        spinner(R.id.spProtocol).setSelection(2);
        click(R.id.btnSetProtocol);
        assertEquals(2, reader.protocol);
        reader.protocol = 1;
        click(R.id.btnGetProtocol);
        AppLauncher.idle();
        // A read of protocol 1 selects position 1 and shows the read toast.
        assertEquals(1, spinner(R.id.spProtocol).getSelectedItemPosition());
        assertEquals("Protocol read", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void continuousWaveTurnsOnAndOff() throws InterruptedException {
        start();
        click(R.id.cbContinuousWave);
        // Each click flips the box, and continuous wave goes to 1 and back to 0.
        assertEquals(1, reader.cw);
        click(R.id.cbContinuousWave);
        assertEquals(0, reader.cw);
        assertEquals("Set successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void workingModeIsRealTimeOrOffline() throws InterruptedException {
        start();
        click(R.id.rbOffline);
        // Offline sets work mode 1, and real time sets it back to 0.
        assertEquals(1, reader.workMode);
        click(R.id.rbReadTime);
        assertEquals(0, reader.workMode);
    }

    @Test
    public void inventoryModeIsSetWithUserDefaultsAndReadBack() throws InterruptedException {
        start();
        click(R.id.rbEPCTIDUSER);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llUserPtr).getVisibility());
        click(R.id.btnSetInventory);
        // With the user fields empty, EPC+TID+USER is sent as mode 2 with pointer 0 and length 6.
        assertArrayEquals(new byte[]{2, 0, 6}, reader.inventoryMode);
        type(R.id.etUserPtr, "2");
        type(R.id.etUserLen, "4");
        click(R.id.btnSetInventory);
        // Typed pointer 2 and length 4 go out as 2, 2, 4.
        assertArrayEquals(new byte[]{2, 2, 4}, reader.inventoryMode);
        click(R.id.rbEPCTID);
        click(R.id.btnSetInventory);
        // EPC+TID sends mode 1 with zero pointer and length, and hides the user rows.
        assertArrayEquals(new byte[]{1, 0, 0}, reader.inventoryMode);
        assertEquals(View.GONE, activity.findViewById(R.id.llUserLen).getVisibility());
        click(R.id.rbEPC);
        click(R.id.btnSetInventory);
        assertEquals(0, reader.inventoryMode[0]);
        // Reading mode 2 with pointer 3 and length 5 checks EPC+TID+USER, shows the rows and fills
        // 3 and 5 in.
        reader.inventoryMode = new byte[]{2, 3, 5};
        click(R.id.btnGetInventory);
        assertTrue(((RadioButton) activity.findViewById(R.id.rbEPCTIDUSER)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llUserLen).getVisibility());
        assertEquals("3", ((EditText) activity.findViewById(R.id.etUserPtr)).getText().toString());
        assertEquals("5", ((EditText) activity.findViewById(R.id.etUserLen)).getText().toString());
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        // A mode byte outside the known ones checks the unknown button and hides the user rows.
        reader.inventoryMode = new byte[]{7, 0, 0};
        click(R.id.btnGetInventory);
        assertTrue(((RadioButton) activity.findViewById(R.id.rbUnknown)).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.llUserLen).getVisibility());
    }

    @Test
    public void tagFocusTurnsOnAndOff() throws InterruptedException {
        start();
        click(R.id.cbTagFocus);
        assertEquals(1, reader.tagFocus);
        click(R.id.cbTagFocus);
        assertEquals(0, reader.tagFocus);
    }

    @Test
    public void beeperTurnsOffAndOnAndBeepsForAGivenTime() throws InterruptedException {
        start();
        click(R.id.btnbeepClose);
        assertEquals(0, reader.beep);
        click(R.id.btnbeepOpen);
        assertEquals(1, reader.beep);
        type(R.id.etTime, "150");
        click(R.id.btnTriggerBeep);
        // The typed 150 reaches the reader as 150 ms; an empty time gives the fail toast instead.
        assertEquals(150, reader.lastBeepMs);
        type(R.id.etTime, "");
        click(R.id.btnTriggerBeep);
        assertEquals("Set failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ledTurnsOnOffAndBlinksWithTheBlinkRowsShownOnlyForBlink() throws InterruptedException {
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.llLedP).getVisibility());
        click(R.id.btnLedSet);
        // Setting without a chosen LED mode only shows a toast.
        assertEquals("Choose an LED mode first", ShadowToast.getTextOfLatestToast());
        click(R.id.rgLedBlink);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llLedP2).getVisibility());
        type(R.id.etDuration, "300");
        type(R.id.etInterval, "200");
        type(R.id.etCount, "5");
        click(R.id.btnLedSet);
        assertEquals(2, reader.ledMode);
        // Blink sends mode 2. Duration 300, interval 200 and count 5 reach the reader as two bytes
        // each, high byte first: 300 = 1 × 256 + 44.
        assertArrayEquals(new byte[]{1, 44, 0, (byte) 200, 0, 5}, reader.ledBlink);
        type(R.id.etCount, "");
        click(R.id.btnLedSet);
        // An empty count fails the set.
        assertEquals("Set failed", ShadowToast.getTextOfLatestToast());
        click(R.id.rgLedOpen);
        // Choosing open hides the blink rows again, and open and close send modes 1 and 0.
        assertEquals(View.GONE, activity.findViewById(R.id.llLedP1).getVisibility());
        click(R.id.btnLedSet);
        assertEquals(1, reader.ledMode);
        click(R.id.rgLedClose);
        click(R.id.btnLedSet);
        assertEquals(0, reader.ledMode);
    }

    @Test
    public void rssiFlagIsSetOnTheActivity() throws InterruptedException {
        start();
        click(R.id.cbRssi);
        // The checkbox only flips a flag on the activity; nothing goes to the reader.
        assertTrue(activity.showRssi);
        click(R.id.cbRssi);
        assertFalse(activity.showRssi);
    }

    @Test
    public void droppedLinkReconnectsOnlyWithAutoReconnectOn() throws InterruptedException {
        start();
        click(R.id.cbAutoReconnect);
        // The choice is stored in the preferences under autoReconnect.
        assertTrue(PreferenceStore.getInstance(activity).getBoolean("autoReconnect", false));
        ble.dropLink();
        // With auto reconnect on, the dropped link is connected a second time and the status
        // returns to CONNECTED.
        assertEquals(2, ble.connections);
        assertEquals(ConnectionStatus.CONNECTED, activity.uhf.getConnectStatus());
        click(R.id.cbAutoReconnect);
        ble.dropLink();
        // With it off, the count stays at 2 and the status stays DISCONNECTED.
        assertEquals(2, ble.connections);
        assertEquals(ConnectionStatus.DISCONNECTED, activity.uhf.getConnectStatus());
    }

    @Test
    public void refusedSetShowsTheFailToast() {
        // Built without start(), so each set below fails and shows its fail toast.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(R.id.btnSetPower);
        assertEquals("Setting the power failed", ShadowToast.getTextOfLatestToast());
        click(R.id.cbTagFocus);
        assertEquals("Set failed", ShadowToast.getTextOfLatestToast());
        type(R.id.etTime, "150");
        click(R.id.btnTriggerBeep);
        assertEquals("Set failed", ShadowToast.getTextOfLatestToast());
        click(R.id.rgLedOpen);
        click(R.id.btnLedSet);
        assertEquals("Set failed", ShadowToast.getTextOfLatestToast());
    }
}
