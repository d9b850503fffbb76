/*
 * Turns reader operations into request frames and decodes their replies, for the frame layout
 * ReceiveBuffer describes. Each SendData method builds its data from small helpers (hex for
 * passwords and masks, u16, filter, memory), then command() wraps it under header() with length,
 * checksum and trailer. Each parse method goes through reply(), which rejects data with another
 * header, a broken frame or the wrong reply code, then reads a status byte, a number, tag records
 * through UhfTagParser, or the raw data. Failures come back as null, false or -1. The class holds
 * no fields, and subclasses change only header().
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFProtocolParse;

import core.util.common.ByteFormat;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reader protocol with header C8 8C. Every command is a frame (see ReceiveBuffer); its reply is
 * a frame whose command is the request's plus one. Status replies carry one byte, 1 for success.
 * Filters are: bank, 2-byte bit address, 2-byte bit length, the mask's bytes. Passwords are 4 bytes,
 * word addresses and counts 2 bytes.
 */
public class DefaultProtocolParser implements IUHFProtocolParse {
    /**
     * Every request code here is even, so reply() finds the answer by adding one and no reply code
     * equals a request code; CMD_GET_POWER 0x06, for example, is answered as 0x07.
     */
    public static final int CMD_VERSION = 0x02;
    public static final int CMD_SET_POWER = 0x04;
    public static final int CMD_GET_POWER = 0x06;
    public static final int CMD_SET_FREQUENCY_MODE = 0x08;
    public static final int CMD_GET_FREQUENCY_MODE = 0x0A;
    /** data: hop in kHz, 4 bytes */
    public static final int CMD_SET_HOP = 0x0C;
    public static final int CMD_SET_PROTOCOL = 0x0E;
    public static final int CMD_GET_PROTOCOL = 0x10;
    public static final int CMD_SET_CW = 0x12;
    public static final int CMD_GET_CW = 0x14;
    /** data: the fourteen Gen2 fields, one byte each; the get reply carries the same */
    public static final int CMD_SET_GEN2 = 0x16;
    public static final int CMD_GET_GEN2 = 0x18;
    public static final int CMD_SET_SLEEP = 0x1A;
    public static final int CMD_GET_SLEEP = 0x1C;
    /** data: 0 real time, 1 offline (tags kept in flash) */
    public static final int CMD_SET_WORK_MODE = 0x1E;
    public static final int CMD_SET_TAG_FOCUS = 0x20;
    /** data: mode (0 EPC, 1 EPC+TID, 2 EPC+TID+USER), user start word, user word count */
    public static final int CMD_SET_INVENTORY_MODE = 0x22;
    /** reply: the three bytes CMD_SET_INVENTORY_MODE was given */
    public static final int CMD_GET_INVENTORY_MODE = 0x24;
    /** data: a filter */
    public static final int CMD_SET_FILTER = 0x26;
    /** reply: one tag record (UhfTagParser), empty when no tag answered */
    public static final int CMD_SINGLE_INVENTORY = 0x28;
    public static final int CMD_START_INVENTORY = 0x2A;
    public static final int CMD_STOP_INVENTORY = 0x2C;
    /** reply: count, then that many tag records */
    public static final int CMD_READ_TAG_BUFFER = 0x2E;
    /** data: password, filter, bank, word address, word count; reply: status, then the words */
    public static final int CMD_READ = 0x30;
    /** data: password, filter, bank, word address, word count, the words */
    public static final int CMD_WRITE = 0x32;
    /**
     * Sent with the same layout as CMD_WRITE: password, filter, bank, word address, word count,
     * the words.
     */
    public static final int CMD_BLOCK_WRITE = 0x34;
    /** data: password, filter, bank, word address, word count */
    public static final int CMD_BLOCK_ERASE = 0x36;
    /** data: password, filter, 3-byte Gen2 lock payload */
    public static final int CMD_LOCK = 0x38;
    /** data: password, filter, memory, config, action */
    public static final int CMD_GB_LOCK = 0x3A;
    /** data: kill password, filter */
    public static final int CMD_KILL = 0x3C;
    /** data: mode (0 off, 1 on, 2 blink), duration 2 bytes, interval 2 bytes, count 2 bytes */
    public static final int CMD_LED = 0x3E;
    public static final int CMD_SET_BEEP = 0x40;
    /** data: beep length in ms, 2 bytes */
    public static final int CMD_TRIGGER_BEEP = 0x42;
    /** reply: temperature in degrees Celsius, 1 signed byte */
    public static final int CMD_TEMPERATURE = 0x44;
    /** reply: the flash tag list (count, then length and EPC per tag) */
    public static final int CMD_FLASH_TAGS = 0x46;
    /** reply: the count, 2 bytes */
    public static final int CMD_FLASH_COUNT = 0x48;
    /**
     * Like the other flash and update commands, answered with one status byte.
     */
    public static final int CMD_FLASH_DELETE = 0x4A;
    public static final int CMD_JUMP_TO_BOOT = 0x50;
    public static final int CMD_START_UPDATE = 0x52;
    public static final int CMD_UPDATE_DATA = 0x54;
    public static final int CMD_STOP_UPDATE = 0x56;
    /** sent by the reader for each tag while continuous inventory runs: one tag record */
    public static final int CMD_INVENTORY_TAG = 0xE1;

    /**
     * One shared instance serves every call, since nothing here keeps state between calls.
     */
    private static final DefaultProtocolParser instance = new DefaultProtocolParser();

    public static DefaultProtocolParser getInstance() {
        return instance;
    }

    /**
     * A new array each call, so a caller that changes it cannot alter later frames;
     * SecondaryProtocolParser overrides this with A5 5A.
     */
    protected byte[] header() {
        return new byte[]{(byte) 0xC8, (byte) 0x8C};
    }

    /**
     * Lays out header, length, command, data, checksum, 0D 0A; the length counts the whole frame,
     * so n data bytes give n + 8. Example: command 0x06 with no data gives C8 8C 00 08 06 0E 0D
     * 0A, where 0E is 00 ^ 08 ^ 06, the XOR of the length bytes and the command.
     */
    public static byte[] frame(byte[] header, int cmd, byte[] data) {
        int len = data.length + ReceiveBuffer.MIN_FRAME;
        byte[] frame = new byte[len];
        frame[0] = header[0];
        frame[1] = header[1];
        // Big-endian length; only its low 16 bits fit here.
        frame[2] = (byte) (len >> 8);
        frame[3] = (byte) len;
        frame[4] = (byte) cmd;
        System.arraycopy(data, 0, frame, 5, data.length);
        // Computed only after the length and data are in place, since it covers them.
        frame[len - 3] = ReceiveBuffer.checksum(frame, 2, len - 3);
        frame[len - 2] = 0x0D;
        frame[len - 1] = 0x0A;
        return frame;
    }

    /**
     * The data of a whole frame whose command is cmd, under either header; else null.
     */
    public static byte[] payload(byte[] frame, int cmd) {
        // isWholeFrame checks header, length field, trailer and checksum; the command is compared
        // unsigned, so codes above 0x7F such as 0xE1 still match.
        if (frame == null || !ReceiveBuffer.isWholeFrame(frame, frame.length) || (frame[4] & 0xFF) != cmd) {
            return null;
        }
        // Drops the five leading bytes (header, length, command) and the checksum with 0D 0A; an
        // 8-byte frame yields an empty array, not null.
        return Arrays.copyOfRange(frame, 5, frame.length - 3);
    }

    /**
     * With no data bytes the varargs array is empty and the frame is the 8-byte minimum.
     */
    protected byte[] command(int cmd, byte... data) {
        return frame(header(), cmd, data);
    }

    /**
     * The data of the reply to cmd, when the reply carries this parser's header; else null.
     */
    protected byte[] reply(byte[] data, int cmd) {
        // Unlike payload(), the header must be this parser's own, so this class and
        // SecondaryProtocolParser each reject the other's replies.
        byte[] h = header();
        if (data == null || data.length < 2 || data[0] != h[0] || data[1] != h[1]) {
            return null;
        }
        return payload(data, cmd + 1);
    }

    private boolean status(byte[] data, int cmd) {
        byte[] p = reply(data, cmd);
        // Success only for exactly one byte equal to 1; a longer reply, a 0, a bad frame or null
        // all give false.
        return p != null && p.length == 1 && p[0] == 1;
    }

    /**
     * The reply's data as an unsigned big-endian number, or -1.
     */
    private int number(byte[] data, int cmd) {
        byte[] p = reply(data, cmd);
        // At most three bytes, so the value stays below 2^24 and never turns negative, which keeps
        // -1 free as the failure value.
        if (p == null || p.length == 0 || p.length > 3) {
            return -1;
        }
        int value = 0;
        for (byte b : p) {
            // Example: data 01 2C gives (0x01 << 8) | 0x2C = 300.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * Parts are written in argument order, which sets the field order on the wire.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] u16(int value) {
        // Keeps only the low 16 bits: 300 gives 01 2C, 70000 (0x11170) gives 11 70.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * count bytes of hex, padded with zero bytes when the text is shorter.
     */
    private static byte[] hex(String hex, int count) {
        // null is handled as empty text, which after padding becomes count zero bytes.
        byte[] bytes = ByteFormat.hexStringToBytes(hex == null ? "" : hex);
        // copyOf pads with zero bytes or cuts to exactly count bytes, so two decoded bytes with
        // count 4 become those two followed by 00 00.
        return Arrays.copyOf(bytes, count);
    }

    private static byte[] filter(int bank, int ptr, int len, String mask) {
        // The mask takes len bits rounded up to whole bytes: 96 bits give 12 bytes, 10 bits give
        // 2, 0 gives none, so a filter is 5 bytes plus the mask.
        return concat(new byte[]{(byte) bank}, u16(ptr), u16(len), hex(mask, (len + 7) / 8));
    }

    private static byte[] memory(int bank, int wordAddr, int wordCount) {
        // Five bytes: bank, then word address and word count at 2 bytes each, big-endian.
        return concat(new byte[]{(byte) bank}, u16(wordAddr), u16(wordCount));
    }

    @Override
    public byte[] getWriteSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, int memBank, int wordAddr, int wordCount, String data) {
        // The data is fitted to wordCount * 2 bytes, so the word count sent always matches the
        // bytes after it; wordCount 2 takes 4 bytes.
        return command(CMD_WRITE, concat(hex(accessPwd, 4), filter(filterBank, filterPtr, filterCnt, filterData),
                memory(memBank, wordAddr, wordCount), hex(data, wordCount * 2)));
    }

    @Override
    public boolean parseWriteData(byte[] data) {
        return status(data, CMD_WRITE);
    }

    @Override
    public byte[] getReadSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, int memBank, int wordAddr, int wordCount) {
        // The write request's layout without the data words.
        return command(CMD_READ, concat(hex(accessPwd, 4), filter(filterBank, filterPtr, filterCnt, filterData),
                memory(memBank, wordAddr, wordCount)));
    }

    @Override
    public String parseReadData(byte[] data) {
        byte[] p = reply(data, CMD_READ);
        // The first data byte is the status; anything but 1, or no byte at all, gives null.
        if (p == null || p.length < 1 || p[0] != 1) {
            return null;
        }
        // Only the words after the status byte are turned into hex.
        return ByteFormat.bytesToHexString(Arrays.copyOfRange(p, 1, p.length), p.length - 1);
    }

    @Override
    public byte[] blockWriteDataSendData(String accessPwd, char memBank, int wordAddr, int wordCount, String data, char filterBank, int filterPtr, char filterCnt, String filterData) {
        // The char arguments widen to int for the shared filter and memory helpers.
        return command(CMD_BLOCK_WRITE, concat(hex(accessPwd, 4), filter(filterBank, filterPtr, filterCnt, filterData),
                memory(memBank, wordAddr, wordCount), hex(data, wordCount * 2)));
    }

    @Override
    public boolean parseBlockWriteData(byte[] data) {
        return status(data, CMD_BLOCK_WRITE);
    }

    /**
     * selEnable 0 sends no filter; otherwise the mask selects, over its whole length.
     */
    @Override
    public byte[] blockEraseDataSendData(String accessPwd, char selEnable, int selBank, int selAddr, String selMask, char memBank, int wordAddr, char wordCount) {
        // Each hex digit is 4 bits, so mask 3000 gives 16 bits and 2 mask bytes; with selEnable 0
        // the length is 0 and no mask bytes follow.
        int maskBits = selEnable == 0 || selMask == null ? 0 : selMask.length() * 4;
        return command(CMD_BLOCK_ERASE, concat(hex(accessPwd, 4), filter(selBank, selAddr, maskBits, selMask),
                memory(memBank, wordAddr, wordCount)));
    }

    @Override
    public boolean parseBlockEraseDataData(byte[] data) {
        return status(data, CMD_BLOCK_ERASE);
    }

    @Override
    public byte[] getLockSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, String lockCode) {
        // The lock payload takes 3 bytes, the size of the 6 hex digits generateLockCode returns.
        return command(CMD_LOCK, concat(hex(accessPwd, 4), filter(filterBank, filterPtr, filterCnt, filterData), hex(lockCode, 3)));
    }

    @Override
    public byte[] GBTagLockSendData(String accessPwd, char filterBank, int filterPtr, int filterCnt, String filterData, char memory, char config, char action) {
        // memory, config and action follow the filter as one byte each.
        return command(CMD_GB_LOCK, concat(hex(accessPwd, 4), filter(filterBank, filterPtr, filterCnt, filterData),
                new byte[]{(byte) memory, (byte) config, (byte) action}));
    }

    @Override
    public boolean parseLockData(byte[] data) {
        // Both lock commands share this parse method, so a reply to CMD_LOCK (0x39) is tried
        // first, then one to CMD_GB_LOCK (0x3B).
        byte[] p = reply(data, CMD_LOCK);
        if (p == null) {
            p = reply(data, CMD_GB_LOCK);
        }
        return p != null && p.length == 1 && p[0] == 1;
    }

    /**
     * The EPC Gen2 lock payload as 6 hex digits: a mask bit pair and an action bit pair for each
     * bank in lockBanks (0 kill password, 1 access password, 2 EPC, 3 TID, 4 USER). lockMode 0
     * unlocks, 1 locks, 2 unlocks for good, 3 locks for good.
     */
    @Override
    public String generateLockCode(ArrayList<Integer> lockBanks, int lockMode) {
        // Action bit pairs, indexed by lockMode.
        int[] actions = {0b00, 0b10, 0b01, 0b11};
        // An unknown mode gives null before any bank is looked at; an empty list gives 000000.
        if (lockBanks == null || lockMode < 0 || lockMode > 3) {
            return null;
        }
        int code = 0;
        for (int bank : lockBanks) {
            if (bank < 0 || bank > 4) {
                // One bank out of range voids the whole code, even after valid ones.
                return null;
            }
            // Mask pairs fill bits 19..10 and action pairs bits 9..0, kill password highest.
            // Example: bank 2 with lockMode 1 sets 0b11 << 14 = 0xC000 and 0b10 << 4 = 0x20,
            // giving 00C020. A bank listed twice sets the same bits again.
            code |= 0b11 << (18 - 2 * bank);
            code |= actions[lockMode] << (8 - 2 * bank);
        }
        // The code fits in 20 bits, so %06X always yields six digits, the first one 0.
        return String.format("%06X", code);
    }

    @Override
    public byte[] getKillSendData(String killPwd, int filterBank, int filterPtr, int filterCnt, String filterData) {
        // The kill password takes the 4-byte password slot, and no memory fields follow the
        // filter.
        return command(CMD_KILL, concat(hex(killPwd, 4), filter(filterBank, filterPtr, filterCnt, filterData)));
    }

    @Override
    public boolean parseKillData(byte[] data) {
        return status(data, CMD_KILL);
    }

    @Override
    public byte[] getInventorySingleTagSendData() {
        return command(CMD_SINGLE_INVENTORY);
    }

    @Override
    public UHFTAGInfo parseInventorySingleTagData(byte[] data) {
        byte[] p = reply(data, CMD_SINGLE_INVENTORY);
        // An empty reply, sent when no tag answered, leaves parseTags no length byte to read, so
        // the result is null.
        List<UHFTAGInfo> tags = p == null ? null : UhfTagParser.getInstance().parseTags(p, 0, 1);
        return tags == null ? null : tags.get(0);
    }

    @Override
    public byte[] getStartInventoryTagSendData() {
        return command(CMD_START_INVENTORY);
    }

    @Override
    public byte[] getStopInventorySendData() {
        return command(CMD_STOP_INVENTORY);
    }

    @Override
    public byte[] getReadTagSendData() {
        return command(CMD_READ_TAG_BUFFER);
    }

    @Override
    public List<UHFTAGInfo> parseReadTagData_EPC(byte[] data) {
        // Records always carry EPC, TID and USER fields, so the EPC-only case decodes the same
        // way.
        return parseReadTagDataEPC_TID_USER(data);
    }

    @Override
    public List<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte[] data) {
        byte[] p = reply(data, CMD_READ_TAG_BUFFER);
        // A reply without even a count byte counts as failed.
        if (p == null || p.length < 1) {
            return null;
        }
        // The count is read unsigned, up to 255; if any record does not fit, the whole list is
        // null, and a count of 0 gives an empty list.
        return UhfTagParser.getInstance().parseTags(p, 1, p[0] & 0xFF);
    }

    @Override
    public byte[] setFilterSendData(char bank, int ptr, int len, String data) {
        return command(CMD_SET_FILTER, filter(bank, ptr, len, data));
    }

    @Override
    public boolean parseSetFilterData(byte[] data) {
        return status(data, CMD_SET_FILTER);
    }

    @Override
    public byte[] setPowerSendData(int power) {
        // Only the low byte is sent: 30 goes as 0x1E.
        return command(CMD_SET_POWER, (byte) power);
    }

    @Override
    public boolean parseSetPowerData(byte[] data) {
        return status(data, CMD_SET_POWER);
    }

    @Override
    public byte[] getPowerSendData() {
        return command(CMD_GET_POWER);
    }

    @Override
    public int parseGetPowerData(byte[] data) {
        // -1 when the reply is missing, malformed, empty or longer than 3 bytes.
        return number(data, CMD_GET_POWER);
    }

    @Override
    public byte[] setFrequencyModeSendData(int mode) {
        return command(CMD_SET_FREQUENCY_MODE, (byte) mode);
    }

    @Override
    public boolean parseSetFrequencyModeData(byte[] data) {
        return status(data, CMD_SET_FREQUENCY_MODE);
    }

    @Override
    public byte[] getFrequencyModeSendData() {
        return command(CMD_GET_FREQUENCY_MODE);
    }

    @Override
    public int parseGetFrequencyModeData(byte[] data) {
        return number(data, CMD_GET_FREQUENCY_MODE);
    }

    @Override
    public byte[] setJumpFrequencySendData(int freKHz) {
        // Four bytes big-endian: 920125 kHz (0x000E0A3D) goes as 00 0E 0A 3D.
        return command(CMD_SET_HOP, (byte) (freKHz >> 24), (byte) (freKHz >> 16), (byte) (freKHz >> 8), (byte) freKHz);
    }

    @Override
    public boolean parseSetJumpFrequencyData(byte[] data) {
        return status(data, CMD_SET_HOP);
    }

    @Override
    public byte[] setProtocolSendData(int protocol) {
        return command(CMD_SET_PROTOCOL, (byte) protocol);
    }

    @Override
    public boolean parseSetProtocolData(byte[] data) {
        return status(data, CMD_SET_PROTOCOL);
    }

    @Override
    public byte[] getProtocolSendData() {
        return command(CMD_GET_PROTOCOL);
    }

    @Override
    public int parseGetProtocolData(byte[] data) {
        return number(data, CMD_GET_PROTOCOL);
    }

    @Override
    public byte[] setCWSendData(char cw) {
        return command(CMD_SET_CW, (byte) cw);
    }

    @Override
    public boolean parseSetCWData(byte[] data) {
        return status(data, CMD_SET_CW);
    }

    @Override
    public byte[] getCWSendData() {
        return command(CMD_GET_CW);
    }

    @Override
    public int parseGetCWData(byte[] data) {
        return number(data, CMD_GET_CW);
    }

    @Override
    public byte[] setGen2SendData(char q, char session, char target, char mode, char dr, char coding, char pertnoext, char sel, char pilottone, char authenable, char tagfv, char tagfm, char erg1, char erg2) {
        // The array's order is the byte order on the wire, and the get reply comes back in the
        // same order.
        char[] fields = {q, session, target, mode, dr, coding, pertnoext, sel, pilottone, authenable, tagfv, tagfm, erg1, erg2};
        byte[] data = new byte[fields.length];
        for (int i = 0; i < fields.length; i++) {
            data[i] = (byte) fields[i];
        }
        return command(CMD_SET_GEN2, data);
    }

    @Override
    public boolean parseSetGen2Data(byte[] data) {
        return status(data, CMD_SET_GEN2);
    }

    @Override
    public byte[] getGen2SendData() {
        return command(CMD_GET_GEN2);
    }

    @Override
    public byte[] parseGetGen2Data(byte[] data) {
        // The raw bytes, or null for a bad reply; their count is not checked here.
        return reply(data, CMD_GET_GEN2);
    }

    @Override
    public byte[] setReaderAwaitSleepTimeSendData(char sec) {
        // Sent as one byte, so only values up to 255 keep their meaning.
        return command(CMD_SET_SLEEP, (byte) sec);
    }

    @Override
    public boolean parseSetReaderAwaitSleepTimeData(byte[] data) {
        return status(data, CMD_SET_SLEEP);
    }

    @Override
    public byte[] getReaderAwaitSleepTimeSendData() {
        return command(CMD_GET_SLEEP);
    }

    @Override
    public int parseGetReaderAwaitSleepTimeData(byte[] data) {
        return number(data, CMD_GET_SLEEP);
    }

    @Override
    public byte[] setR6WorkmodeSendData(char mode) {
        return command(CMD_SET_WORK_MODE, (byte) mode);
    }

    @Override
    public boolean parseSetR6WorkModeData(byte[] data) {
        return status(data, CMD_SET_WORK_MODE);
    }

    @Override
    public byte[] setTagfocusSendData(char focus) {
        return command(CMD_SET_TAG_FOCUS, (byte) focus);
    }

    @Override
    public boolean parseSetTagfocusData(byte[] data) {
        return status(data, CMD_SET_TAG_FOCUS);
    }

    @Override
    public byte[] setEPCModeSendData() {
        return command(CMD_SET_INVENTORY_MODE, (byte) 0, (byte) 0, (byte) 0);
    }

    @Override
    public boolean parseSetEPCModeData(byte[] data) {
        return status(data, CMD_SET_INVENTORY_MODE);
    }

    @Override
    public byte[] setEPCAndTIDModeSendData() {
        return command(CMD_SET_INVENTORY_MODE, (byte) 1, (byte) 0, (byte) 0);
    }

    @Override
    public boolean parseSetEPCAndTIDModeData(byte[] data) {
        return status(data, CMD_SET_INVENTORY_MODE);
    }

    @Override
    public byte[] setEPCAndTIDUserModeSendData(int userPtr, int userLen) {
        // userPtr and userLen are cut to one byte each, so values above 255 wrap.
        return command(CMD_SET_INVENTORY_MODE, (byte) 2, (byte) userPtr, (byte) userLen);
    }

    @Override
    public boolean parseSetEPCAndTIDUserModeData(byte[] data) {
        return status(data, CMD_SET_INVENTORY_MODE);
    }

    @Override
    public byte[] getEPCTIDModeSendData(char rev1, char rev2) {
        // rev1 and rev2 go as two data bytes; the reply's bytes are handed back undecoded.
        return command(CMD_GET_INVENTORY_MODE, (byte) rev1, (byte) rev2);
    }

    @Override
    public byte[] parseGetEPCTIDModeData(byte[] data) {
        return reply(data, CMD_GET_INVENTORY_MODE);
    }

    @Override
    public byte[] getTemperatureSendData() {
        return command(CMD_TEMPERATURE);
    }

    @Override
    public int parseTemperatureData(byte[] data) {
        byte[] p = reply(data, CMD_TEMPERATURE);
        // The byte stays signed, so 0xF6 reads as -10 degrees.
        return p == null || p.length != 1 ? -1 : p[0];
    }

    @Override
    public byte[] getVersionSendData() {
        return command(CMD_VERSION);
    }

    @Override
    public String parseVersionData(byte[] data) {
        byte[] p = reply(data, CMD_VERSION);
        // An empty reply gives an empty string rather than null.
        return p == null ? null : new String(p, StandardCharsets.US_ASCII);
    }

    @Override
    public byte[] setBeepSendData(char open) {
        return command(CMD_SET_BEEP, (byte) open);
    }

    @Override
    public boolean parseSetBeepData(byte[] data) {
        return status(data, CMD_SET_BEEP);
    }

    @Override
    public byte[] triggerBeepSendData(int time) {
        // The length is cut to its low 16 bits, at most 65535 ms.
        return command(CMD_TRIGGER_BEEP, u16(time));
    }

    @Override
    public boolean parseTriggerBeepData(byte[] data) {
        return status(data, CMD_TRIGGER_BEEP);
    }

    @Override
    public byte[] setLedSendData(char mode, int duration, int interval, int count) {
        // Seven data bytes: mode, then duration, interval and count at 2 bytes each.
        return command(CMD_LED, concat(new byte[]{(byte) mode}, u16(duration), u16(interval), u16(count)));
    }

    @Override
    public boolean parseSetLedData(byte[] data) {
        return status(data, CMD_LED);
    }

    @Override
    public byte[] uhfJump2BootSendData(char selector) {
        return command(CMD_JUMP_TO_BOOT, (byte) selector);
    }

    @Override
    public boolean parseUHFJump2BootData(byte[] data) {
        return status(data, CMD_JUMP_TO_BOOT);
    }

    @Override
    public byte[] uhfStartUpdateSendData() {
        return command(CMD_START_UPDATE);
    }

    @Override
    public boolean parseUHFStartUpdateData(byte[] data) {
        return status(data, CMD_START_UPDATE);
    }

    @Override
    public byte[] uhfUpdatingSendData(byte[] data) {
        // The firmware chunk is framed unchanged, so its length sets the frame length.
        return command(CMD_UPDATE_DATA, data);
    }

    @Override
    public boolean parseUHFUpdatingData(byte[] data) {
        return status(data, CMD_UPDATE_DATA);
    }

    @Override
    public byte[] UHFStopUpdateSendData() {
        return command(CMD_STOP_UPDATE);
    }

    @Override
    public boolean parseUHFStopUpdateData(byte[] data) {
        return status(data, CMD_STOP_UPDATE);
    }

    @Override
    public byte[] btGetTagDataFromFlashSendData() {
        return command(CMD_FLASH_TAGS);
    }

    @Override
    public byte[] parseBtGetTagDataFromFlashData(byte[] data) {
        // Handed back undecoded: count, then a length and EPC per tag.
        return reply(data, CMD_FLASH_TAGS);
    }

    @Override
    public byte[] btGetAllTagNumFromFlashSendData() {
        return command(CMD_FLASH_COUNT);
    }

    @Override
    public int parseBtGetAllTagNumFromFlashData(byte[] data) {
        // Two bytes big-endian through number(): 01 F4 reads as 500.
        return number(data, CMD_FLASH_COUNT);
    }

    @Override
    public byte[] btDeleteAllTagToFlashSendData() {
        return command(CMD_FLASH_DELETE);
    }

    @Override
    public boolean parseBtDeleteAllTagToFlashData(byte[] data) {
        return status(data, CMD_FLASH_DELETE);
    }
}
