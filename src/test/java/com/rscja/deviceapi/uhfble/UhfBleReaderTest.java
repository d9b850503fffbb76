/*
 * Drives UhfBleReader over a BluetoothLeData link to a StandInReader attached by StandInBle. It
 * covers tag memory, locking and killing, inventory, settings, offline flash storage, firmware
 * update, the secondary protocol and a dropped link. setUp puts two tags in the field: one with
 * TID, USER and both passwords, and one with only an EPC. Each test then calls the reader as an
 * SDK user would and checks the results against the reader's state. UhfBleReader.getInstance keeps
 * its instance in a static field, which the secondary-protocol test clears by reflection.
 */
package com.rscja.deviceapi.uhfble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInBle;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class UhfBleReaderTest {
    static final String EPC1 = "300833B2DDD9014000000001", EPC2 = "300833B2DDD9014000000002";
    final StandInReader reader = new StandInReader();
    StandInBle ble;
    UhfBleReader uhf;

    /** Connects to the reader at address as an SDK caller does. */
    public static UhfBleReader connect(String address) {
        UhfBleReader uhf = UhfBleReader.getInstance();
        BluetoothLeData link = new BluetoothLeData(RuntimeEnvironment.getApplication());
        // The status callback and the link are both set before connect, so the connection outcome
        // reaches the same reader that sends over the link. UhfLocationTest connects this way too.
        link.setConnectionStatusCallback(uhf);
        uhf.setBluetoothData(link);
        link.connect(address);
        return uhf;
    }

    @Before
    public void setUp() {
        // This tag has four words of USER data. The lock test uses the fourth string as the access
        // password and the fifth as the kill password.
        reader.field.add(new StandInReader.Tag(EPC1, "E2801100200011110001", "0000111122223333", "12345678", "87654321", -60f));
        reader.field.add(new StandInReader.Tag(EPC2, -70f));
        ble = StandInBle.attach(reader, "00:11:22:33:44:55");
        uhf = connect("00:11:22:33:44:55");
    }

    @Test
    public void tagMemoryIsReadWrittenBlockWrittenAndErased() {
        // Without a filter the write lands on EPC1's tag, as the read at the end of this test
        // shows.
        assertTrue(uhf.writeData("00000000", 3, 0, 2, "ABCD1234"));
        assertEquals("ABCD1234", uhf.readData("00000000", 3, 0, 2));
        // Filtered by EPC2, this writes one word at word 1 of bank 3, so the two-word read shows
        // 0000BEEF.
        assertTrue(uhf.writeData("00000000", 1, 32, 96, EPC2, 3, 1, 1, "BEEF"));
        assertEquals("0000BEEF", uhf.readData("00000000", 1, 32, 96, EPC2, 3, 0, 2));
        assertTrue(uhf.blockWriteData("00000000", 3, 2, 2, "55556666", 1, 32, 96, EPC2));
        // Bank 1 word 2 holds the first four hex digits of EPC2.
        assertEquals(EPC2.substring(0, 4), uhf.readData("00000000", 1, 32, 96, EPC2, 1, 2, 1));
        assertEquals("0000BEEF55556666", uhf.readData("00000000", 1, 32, 96, EPC2, 3, 0, 4));
        // Erases word 1 of bank 3 on EPC2's tag, turning BEEF back into 0000.
        assertTrue(uhf.eraseData("00000000", 1, 1, 32, EPC2, 3, 1, 1));
        assertEquals("0000000055556666", uhf.readData("00000000", 1, 32, 96, EPC2, 3, 0, 4));
        assertTrue(uhf.eraseData("00000000", 3, 1, 2));
        // EPC1's USER data started as 0000111122223333. The unfiltered write made it
        // ABCD123422223333, and the unfiltered erase of words 1-2 leaves ABCD000000003333.
        assertEquals("ABCD000000003333", uhf.readData("00000000", 1, 32, 96, EPC1, 3, 0, 4));
        // Words 7 and 8 lie past the four USER words this tag holds, and the write fails.
        assertFalse(uhf.writeData("00000000", 3, 7, 2, "ABCD1234"));
    }

    @Test
    public void lockedBankNeedsTheAccessPasswordAndKillRemovesTheTag() {
        // A lock code for bank 4 with action 1. The zero password is refused and the access
        // password 12345678 is accepted.
        String lock = uhf.generateLockCode(new ArrayList<>(Arrays.asList(4)), 1);
        assertFalse(uhf.lockMem("00000000", lock));
        assertTrue(uhf.lockMem("12345678", lock));
        // While the bank is locked a write needs the access password. After unlocking with action
        // 0, the zero password works again.
        assertFalse(uhf.writeData("00000000", 3, 0, 1, "AAAA"));
        assertTrue(uhf.writeData("12345678", 3, 0, 1, "AAAA"));
        assertTrue(uhf.lockMem("12345678", uhf.generateLockCode(new ArrayList<>(Arrays.asList(4)), 0)));
        assertTrue(uhf.writeData("00000000", 3, 0, 1, "BBBB"));
        // The unfiltered uhfGBTagLock blocks writes to bank 1, and the filtered call ending in 0
        // lifts the block.
        assertTrue(uhf.uhfGBTagLock("12345678", 1, 0, 1));
        assertFalse(uhf.writeData("00000000", 1, 2, 1, "CCCC"));
        assertTrue(uhf.uhfGBTagLock("12345678", 1, 32, 96, EPC1, 1, 0, 0));
        // 3008 equals EPC1's first word, so the EPC stays as it was.
        assertTrue(uhf.writeData("00000000", 1, 2, 1, "3008"));
        assertFalse(uhf.killTag("11111111"));
        // The kill password 87654321 succeeds where a wrong one fails, and after the kill a single
        // inventory finds EPC2.
        assertTrue(uhf.killTag("87654321"));
        assertEquals(EPC2, uhf.inventorySingleTag().getEPC());
    }

    @Test
    public void inventoryGivesTagsOneAtATimeOrAsListsAndHonoursTheFilter() {
        UHFTAGInfo single = uhf.inventorySingleTag();
        assertEquals(EPC1, single.getEPC());
        // RSSI comes back as text with two decimals.
        assertEquals("-60.00", single.getRssi());
        assertTrue(uhf.startInventoryTag());
        assertTrue(uhf.isWorking());
        // Buffered tags come one per call in the order they were added to the field, and the list
        // read after that holds both.
        assertEquals(EPC1, uhf.readTagFromBuffer().getEPC());
        assertEquals(EPC2, uhf.readTagFromBuffer().getEPC());
        assertEquals(2, uhf.readTagFromBufferList().size());
        // With mode (2, 2) and a filter on EPC1 the list holds one tag, and its USER data reads
        // 22223333, the last two of its four words.
        assertTrue(uhf.setEPCAndTIDUserMode(2, 2));
        assertTrue(uhf.setFilter(1, 32, 96, EPC1));
        List<UHFTAGInfo> tags = uhf.readTagFromBufferList_EpcTidUser();
        assertEquals(1, tags.size());
        assertEquals("E2801100200011110001", tags.get(0).getTid());
        assertEquals("22223333", tags.get(0).getUser());
        assertTrue(uhf.stopInventory());
        assertFalse(uhf.isWorking());
        // Once stopped, the list read gives null rather than an empty list.
        assertNull(uhf.readTagFromBufferList());
    }

    @Test
    public void readerSettingsAreKeptAndReadBack() {
        assertTrue(uhf.setGen2(4, 1, 0, 1, 2, 3, 0, 1, 1, 0, 0, 0, 1, 2));
        // All fourteen Gen2 values read back in the order they were set.
        assertArrayEquals(new char[]{4, 1, 0, 1, 2, 3, 0, 1, 1, 0, 0, 0, 1, 2}, uhf.getGen2());
        assertTrue(uhf.setReaderAwaitSleepTime(254));
        assertEquals(254, uhf.getReaderAwaitSleepTime());
        assertTrue(uhf.setEPCAndTIDMode());
        // Both mode setters are checked through one getter: the first byte is 1 after
        // setEPCAndTIDMode and 0 after setEPCMode.
        assertArrayEquals(new byte[]{1, 0, 0}, uhf.getEPCAndTIDUserMode());
        assertTrue(uhf.setEPCMode());
        assertEquals(0, uhf.getEPCAndTIDUserMode()[0]);
        reader.temperature = 41;
        assertEquals(41, uhf.getTemperature());
        assertEquals("StandIn-UHF 1.0", uhf.getVersion());
    }

    @Test(expected = IllegalArgumentException.class)
    public void sleepTimeAbove254Throws() {
        // 254 is accepted in another test; one more throws instead of returning false.
        uhf.setReaderAwaitSleepTime(255);
    }

    @Test(expected = IllegalArgumentException.class)
    public void workModeOtherThan0Or1Throws() {
        // Only 0 and 1 are valid work modes.
        uhf.setR6Workmode(2);
    }

    @Test
    public void offlineInventoryFillsTheFlashList() {
        // In work mode 1 the inventory fills flash instead of the buffer. The buffer read gives
        // null, and flash later holds both tags in field order.
        assertTrue(uhf.setR6Workmode(1));
        uhf.startInventoryTag();
        assertNull(uhf.readTagFromBufferList());
        uhf.stopInventory();
        assertEquals(2, uhf.getAllTagTotalFromFlash());
        List<UHFTAGInfo> stored = uhf.getTagDataFromFlash();
        assertEquals(EPC1, stored.get(0).getEPC());
        assertEquals(EPC2, stored.get(1).getEPC());
        // After deleting, the count is 0 and the list is empty, not null as it is when the link is
        // down.
        assertTrue(uhf.deleteAllTagToFlash());
        assertEquals(0, uhf.getAllTagTotalFromFlash());
        assertEquals(0, uhf.getTagDataFromFlash().size());
    }

    @Test
    public void firmwareUpdateFollowsBootStartDataStop() {
        // Update steps must go boot, start, data, stop. Start before the boot jumps fails, and
        // data before start fails.
        assertFalse(uhf.uhfStartUpdate());
        assertTrue(uhf.uhfJump2Boot());
        assertTrue(uhf.uhfJump2BootSTM32());
        assertFalse(uhf.uhfUpdating(new byte[]{1, 2, 3}));
        assertTrue(uhf.uhfStartUpdate());
        assertTrue(uhf.uhfUpdating(new byte[64]));
        assertTrue(uhf.uhfUpdating(new byte[]{1, 2, 3}));
        assertTrue(uhf.uhfStopUpdate());
        // 64 + 3 data bytes were counted. A second stop, with no update running, fails.
        assertEquals(67, reader.firmwareBytes);
        assertFalse(uhf.uhfStopUpdate());
    }

    @Test
    public void deviceType1SpeaksTheSecondaryProtocol() throws Exception {
        // Clears the cached instance so that connect builds a reader with deviceType 1. The
        // finally block clears it again and restores type 0, so later tests get a default reader.
        Field instance = UhfBleReader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UhfBleReader.deviceType = 1;
        try {
            UhfBleReader secondary = connect("00:11:22:33:44:55");
            assertTrue(secondary.setPower(21));
            assertEquals(21, secondary.getPower());
            assertEquals(EPC1, secondary.inventorySingleTag().getEPC());
            assertTrue(secondary.writeData("00000000", 3, 0, 1, "ABCD"));
            assertEquals("ABCD", secondary.readData("00000000", 3, 0, 1));
        } finally {
            UhfBleReader.deviceType = 0;
            instance.set(null, null);
        }
    }

    @Test
    public void droppedLinkIsReportedEndsInventoryAndFailsEveryCall() {
        assertEquals(ConnectionStatus.CONNECTED, uhf.getConnectStatus());
        uhf.startInventoryTag();
        // The drop must reach the reader through the status callback set in connect and end the
        // running inventory.
        ble.dropLink();
        assertEquals(ConnectionStatus.DISCONNECTED, uhf.getConnectStatus());
        assertFalse(uhf.isWorking());
        // From here every call fails with its own failure value: -1, false or null.
        assertEquals(-1, uhf.getPower());
        assertFalse(uhf.setPower(20));
        assertNull(uhf.readData("00000000", 3, 0, 1));
        assertNull(uhf.inventorySingleTag());
        assertNull(uhf.getTagDataFromFlash());
    }
}
