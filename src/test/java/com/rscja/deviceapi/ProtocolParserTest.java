/*
 * Round-trips commands built by DefaultProtocolParser and SecondaryProtocolParser through a
 * StandInReader and parses each reply with the matching method. It then feeds replies to the wrong
 * parser, corrupts them or truncates them, and checks the failure values. The reader keeps state
 * across calls within a test, so settings and tags added earlier are what later replies report.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInReader;

/**
 * Each command built by the parser is answered by the stand-in reader and the reply parsed back.
 */
public class ProtocolParserTest {
    /**
     * A shared singleton. JUnit builds a new instance for each test method, so each test gets a
     * fresh reader.
     */
    private final DefaultProtocolParser parser = DefaultProtocolParser.getInstance();
    private final StandInReader reader = new StandInReader();

    /**
     * Takes the first reply from the list the reader returns for the command, and ignores any
     * later ones.
     */
    private byte[] exchange(byte[] command) {
        return reader.receive(command).get(0);
    }

    @Test
    public void eachReplyShapeParses() {
        assertTrue(parser.parseSetPowerData(exchange(parser.setPowerSendData(22))));
        assertEquals(22, parser.parseGetPowerData(exchange(parser.getPowerSendData())));
        // The reader's reply to mode 3 parses as false, which covers this parser's failure path.
        assertFalse(parser.parseSetFrequencyModeData(exchange(parser.setFrequencyModeSendData(3))));
        assertEquals("StandIn-UHF 1.0", parser.parseVersionData(exchange(parser.getVersionSendData())));
        assertTrue(parser.parseSetJumpFrequencyData(exchange(parser.setJumpFrequencySendData(915250))));
        // Checks that the value reached the reader, not only that a success reply came back.
        assertEquals(915250, reader.hopKHz);

        reader.field.add(new StandInReader.Tag("300833B2DDD9014000000000", "E28011002000", "11112222", "00000000", "00000000", -61.5f));
        reader.field.add(new StandInReader.Tag("E2000017221101441890AAAA", -48.25f));
        assertTrue(parser.parseSetEPCAndTIDUserModeData(exchange(parser.setEPCAndTIDUserModeSendData(1, 1))));
        // The reply to the start command is discarded; only the read that follows is parsed.
        exchange(parser.getStartInventoryTagSendData());
        List<UHFTAGInfo> tags = parser.parseReadTagDataEPC_TID_USER(exchange(parser.getReadTagSendData()));
        assertEquals(2, tags.size());
        assertEquals("300833B2DDD9014000000000", tags.get(0).getEPC());
        assertEquals("E28011002000", tags.get(0).getTid());
        // Only 2222, the second half of the tag's user data 11112222, comes back.
        assertEquals("2222", tags.get(0).getUser());
        assertEquals("-61.50", tags.get(0).getRssi());
        // The second tag was given only an EPC and an RSSI, and its RSSI still reads back with two
        // decimals.
        assertEquals("-48.25", tags.remove(1).getRssi());
        assertArrayEquals(new byte[]{2, 1, 1}, parser.parseGetEPCTIDModeData(exchange(parser.getEPCTIDModeSendData((char) 0, (char) 0))));
        // A read filtered by the first tag's EPC returns that tag's data 11112222 from bank 3.
        assertEquals("11112222", parser.parseReadData(exchange(parser.getReadSendData("00000000", 1, 32, 96, "300833B2DDD9014000000000", 3, 0, 2))));
    }

    @Test
    public void secondaryHeaderIsAnsweredAndParsed() {
        SecondaryProtocolParser secondary = SecondaryProtocolParser.getInstance();
        byte[] command = secondary.setProtocolSendData(1);
        assertEquals((byte) 0xA5, command[0]);
        byte[] reply = exchange(command);
        assertEquals((byte) 0x5A, reply[1]);
        assertTrue(secondary.parseSetProtocolData(reply));
        // The same A5 5A reply fails in the default parser, so that parser does not accept the
        // secondary header.
        assertFalse(parser.parseSetProtocolData(reply));
        assertEquals(1, secondary.parseGetProtocolData(exchange(secondary.getProtocolSendData())));
    }

    @Test
    public void badRepliesParseAsFailure() {
        byte[] power = exchange(parser.getPowerSendData());
        byte[] badSum = power.clone();
        // Flips one bit of the third byte from the end. The parse then gives -1 instead of the
        // power.
        badSum[badSum.length - 3] ^= 0x01;
        assertEquals(-1, parser.parseGetPowerData(badSum));
        // An intact reply to a different command also gives -1.
        assertEquals(-1, parser.parseGetProtocolData(power));
        // Cut to 7 bytes the reply gives -1, and cut to 3 bytes the version parser gives null
        // instead of throwing.
        assertEquals(-1, parser.parseGetPowerData(Arrays.copyOf(power, 7)));
        assertNull(parser.parseVersionData(Arrays.copyOf(power, 3)));
        // The setCW reply, fed to the set-power parser, parses as false.
        assertFalse(parser.parseSetPowerData(exchange(parser.setCWSendData((char) 1))));
        assertNull(parser.parseReadTagData_EPC(power));
    }

    @Test
    public void lockCodeCarriesMaskAndActionPerBank() {
        // EPC and USER banks: mask bits 15-14 and 11-10; lock sets the pwd-write action bits 5 and 1
        assertEquals("0CC22", parser.generateLockCode(new ArrayList<>(Arrays.asList(2, 4)), 1).substring(1));
        // With 0 the mask bits stay set but the action bits are cleared, so the code ends in 00.
        assertEquals("0CC00", parser.generateLockCode(new ArrayList<>(Arrays.asList(2, 4)), 0).substring(1));
        // substring(1) drops the first character, so each of these asserts compares only the last
        // five hex digits.
        assertEquals("C0300", parser.generateLockCode(new ArrayList<>(Arrays.asList(0)), 3).substring(1));
        // Bank number 5 gives null instead of a code.
        assertNull(parser.generateLockCode(new ArrayList<>(Arrays.asList(5)), 1));
    }
}
