/*
 * Emulates a UHF reader behind a byte stream. receive queues incoming bytes, lets ReceiveBuffer
 * cut complete frames out of them, and passes each frame to answer. answer switches on the command
 * byte, changes the stored settings or the tags in the field, and wraps the reply in a frame with
 * the request's header and the command plus one. Tags hold four memory banks and five write-lock
 * flags. Read, write, lock and kill pick the first tag matching a bit mask sent with the request.
 * Inventory uses the filter stored by the set-filter command, and in work mode 1 it puts the
 * matching EPCs into flash instead of reporting them.
 */
package standin;

import static com.rscja.deviceapi.DefaultProtocolParser.*;

import com.rscja.deviceapi.DefaultProtocolParser;
import com.rscja.deviceapi.ReceiveBuffer;

import core.util.common.ByteFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * STAND-IN, not a device: a plain replacement for the UHF reader, answering the frames of
 * DefaultProtocolParser (and of SecondaryProtocolParser, under the header each request carries).
 * It keeps what each set command gives, holds the tags its caller puts in its field, and reads,
 * writes, locks and kills on the tag the filter selects. Its attachments (Bluetooth LE, TCP, USB)
 * hand it the bytes they receive and send back what it answers.
 */
public class StandInReader {
    /** A tag in the field: banks 0 reserved (kill and access password), 1 EPC (CRC, PC, EPC), 2 TID, 3 USER. */
    public static class Tag {
        final byte[][] banks = new byte[4][];
        /** write-locked: kill password, access password, EPC, TID, USER */
        final boolean[] locked = new boolean[5];
        public volatile float rssi;

        public Tag(String epc, String tid, String user, String accessPwd, String killPwd, float rssi) {
            byte[] epcBytes = ByteFormat.hexStringToBytes(epc);
            banks[0] = ByteFormat.hexStringToBytes(killPwd + accessPwd);
            banks[1] = ByteBuffer.allocate(4 + epcBytes.length).putShort((short) 0).putShort((short) (epcBytes.length / 2 << 11)).put(epcBytes).array();
            banks[2] = ByteFormat.hexStringToBytes(tid);
            banks[3] = ByteFormat.hexStringToBytes(user);
            this.rssi = rssi;
        }

        public Tag(String epc, float rssi) {
            this(epc, "E2801100200012345678" + epc.substring(Math.max(0, epc.length() - 4)), "00000000000000000000000000000000", "00000000", "00000000", rssi);
        }

        public String epc() {
            return ByteFormat.bytesToHexString(Arrays.copyOfRange(banks[1], 4, banks[1].length), banks[1].length - 4);
        }

        public String bank(int bank) {
            return ByteFormat.bytesToHexString(banks[bank], banks[bank].length);
        }

        int password(int offset) {
            return ByteBuffer.wrap(banks[0], offset, 4).getInt();
        }
    }

    public final List<Tag> field = new CopyOnWriteArrayList<>();
    public final Set<String> flash = new LinkedHashSet<>();
    public volatile int power = 30, frequencyMode = 8, hopKHz = 0, protocol = 0, cw = 0, sleepSeconds = 0, workMode = 0,
            tagFocus = 0, beep = 1, lastBeepMs = 0, ledMode = 0, temperature = 36;
    public volatile byte[] gen2 = new byte[14], inventoryMode = new byte[3], ledBlink = new byte[6];
    /** boot: jumped to the boot loader; updating: between start and stop of an update */
    public volatile boolean running, boot, updating;
    public volatile int firmwareBytes;
    private volatile int[] filter = {0, 0, 0};
    private volatile byte[] filterMask = new byte[0];
    private final LinkedBlockingQueue<Byte> input = new LinkedBlockingQueue<>();
    private final ReceiveBuffer receiveBuffer = new ReceiveBuffer();

    /**
     * Takes bytes as they arrive and returns the reply to each frame they complete.
     */
    public synchronized List<byte[]> receive(byte[] bytes) {
        for (byte b : bytes) {
            input.offer(b);
        }
        List<byte[]> replies = new ArrayList<>();
        byte[] frame;
        while ((frame = receiveBuffer.read(input, 0, false)) != null) {
            byte[] reply = answer(frame);
            if (reply != null) {
                replies.add(reply);
            }
        }
        return replies;
    }

    /** The frame a key press sends: key 1 or 2. */
    public static byte[] keyFrame(int key) {
        return frame(new byte[]{(byte) 0xC8, (byte) 0x8C}, 0xE6, new byte[]{(byte) key});
    }

    /**
     * While continuous inventory runs: one inventory frame per tag the filter selects, or, in
     * offline work mode, nothing (the tags go to flash).
     */
    public synchronized List<byte[]> inventoryRound() {
        List<byte[]> frames = new ArrayList<>();
        if (running) {
            for (Tag tag : inventory()) {
                frames.add(frame(new byte[]{(byte) 0xC8, (byte) 0x8C}, CMD_INVENTORY_TAG, record(tag)));
            }
        }
        return frames;
    }

    private List<Tag> inventory() {
        List<Tag> seen = new ArrayList<>();
        for (Tag tag : field) {
            if (matches(tag, filter[0], filter[1], filter[2], filterMask)) {
                seen.add(tag);
            }
        }
        if (workMode == 1) {
            for (Tag tag : seen) {
                flash.add(tag.epc());
            }
            seen.clear();
        }
        return seen;
    }

    private byte[] record(Tag tag) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] epc = ByteFormat.hexStringToBytes(tag.epc());
        byte[] tid = inventoryMode[0] >= 1 ? tag.banks[2] : new byte[0];
        byte[] user = new byte[0];
        if (inventoryMode[0] == 2) {
            int from = Math.min(inventoryMode[1] * 2, tag.banks[3].length);
            user = Arrays.copyOfRange(tag.banks[3], from, Math.min(tag.banks[3].length, from + inventoryMode[2] * 2));
        }
        for (byte[] field : new byte[][]{epc, tid, user}) {
            out.write(field.length);
            out.write(field, 0, field.length);
        }
        int rssi = Math.round(tag.rssi * 100);
        out.write(rssi >> 8);
        out.write(rssi);
        return out.toByteArray();
    }

    private static boolean matches(Tag tag, int bank, int ptr, int len, byte[] mask) {
        if (len == 0) {
            return true;
        }
        byte[] memory = tag.banks[bank];
        for (int i = 0; i < len; i++) {
            int bit = ptr + i;
            if (bit / 8 >= memory.length) {
                return false;
            }
            if (((memory[bit / 8] >> (7 - bit % 8)) & 1) != ((mask[i / 8] >> (7 - i % 8)) & 1)) {
                return false;
            }
        }
        return true;
    }

    /** Reads a filter off the request: bank, bit address, bit length, mask; gives the first tag it selects. */
    private Tag select(ByteBuffer in) {
        int bank = in.get(), ptr = in.getShort() & 0xFFFF, len = in.getShort() & 0xFFFF;
        byte[] mask = new byte[(len + 7) / 8];
        in.get(mask);
        for (Tag tag : field) {
            if (matches(tag, bank, ptr, len, mask)) {
                return tag;
            }
        }
        return null;
    }

    private static boolean authorized(Tag tag, int pwd) {
        return tag.password(4) == 0 || tag.password(4) == pwd;
    }

    /** Index into Tag.locked of a word of a bank. */
    private static int lockIndex(int bank, int wordAddr) {
        return bank == 0 ? (wordAddr < 2 ? 0 : 1) : bank + 1;
    }

    /** A tag is selected and the words lie inside the bank. */
    private static boolean fits(Tag tag, int bank, int wordAddr, int wordCount) {
        return tag != null && bank <= 3 && (wordAddr + wordCount) * 2 <= tag.banks[bank].length;
    }

    /** Writes words (null: zeros) at wordAddr when the bank allows it. */
    private static boolean write(Tag tag, int pwd, int bank, int wordAddr, int wordCount, byte[] words) {
        if (!fits(tag, bank, wordAddr, wordCount)) {
            return false;
        }
        if (tag.locked[lockIndex(bank, wordAddr)] && tag.password(4) != pwd) {
            return false;
        }
        System.arraycopy(words == null ? new byte[wordCount * 2] : words, 0, tag.banks[bank], wordAddr * 2, wordCount * 2);
        return true;
    }

    private byte[] answer(byte[] request) {
        byte[] header = {request[0], request[1]};
        int cmd = request[4] & 0xFF;
        ByteBuffer in = ByteBuffer.wrap(DefaultProtocolParser.payload(request, cmd));
        byte[] reply;
        switch (cmd) {
            case CMD_VERSION:
                reply = "StandIn-UHF 1.0".getBytes(StandardCharsets.US_ASCII);
                break;
            case CMD_SET_POWER:
                int p = in.get();
                reply = status(p >= 5 && p <= 30);
                if (p >= 5 && p <= 30) power = p;
                break;
            case CMD_GET_POWER:
                reply = new byte[]{(byte) power};
                break;
            case CMD_SET_FREQUENCY_MODE:
                int mode = in.get();
                boolean known = Arrays.asList(1, 2, 4, 8, 22, 50).contains(mode);
                if (known) frequencyMode = mode;
                reply = status(known);
                break;
            case CMD_GET_FREQUENCY_MODE:
                reply = new byte[]{(byte) frequencyMode};
                break;
            case CMD_SET_HOP:
                hopKHz = in.getInt();
                reply = status(true);
                break;
            case CMD_SET_PROTOCOL:
                int protocolValue = in.get();
                boolean supported = protocolValue >= 0 && protocolValue <= 2;
                if (supported) protocol = protocolValue;
                reply = status(supported);
                break;
            case CMD_GET_PROTOCOL:
                reply = new byte[]{(byte) protocol};
                break;
            case CMD_SET_CW:
                cw = in.get();
                reply = status(true);
                break;
            case CMD_GET_CW:
                reply = new byte[]{(byte) cw};
                break;
            case CMD_SET_GEN2:
                in.get(gen2);
                reply = status(true);
                break;
            case CMD_GET_GEN2:
                reply = gen2.clone();
                break;
            case CMD_SET_SLEEP:
                sleepSeconds = in.get() & 0xFF;
                reply = status(true);
                break;
            case CMD_GET_SLEEP:
                reply = new byte[]{(byte) sleepSeconds};
                break;
            case CMD_SET_WORK_MODE:
                workMode = in.get();
                reply = status(true);
                break;
            case CMD_SET_TAG_FOCUS:
                tagFocus = in.get();
                reply = status(true);
                break;
            case CMD_SET_INVENTORY_MODE:
                in.get(inventoryMode);
                reply = status(true);
                break;
            case CMD_GET_INVENTORY_MODE:
                reply = inventoryMode.clone();
                break;
            case CMD_SET_FILTER:
                int[] f = {in.get(), in.getShort() & 0xFFFF, in.getShort() & 0xFFFF};
                filterMask = new byte[(f[2] + 7) / 8];
                in.get(filterMask);
                filter = f;
                reply = status(true);
                break;
            case CMD_SINGLE_INVENTORY:
                List<Tag> seen = inventory();
                reply = seen.isEmpty() ? new byte[0] : record(seen.get(0));
                break;
            case CMD_START_INVENTORY:
                running = true;
                reply = status(true);
                break;
            case CMD_STOP_INVENTORY:
                running = false;
                reply = status(true);
                break;
            case CMD_READ_TAG_BUFFER:
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                List<Tag> round = running ? inventory() : new ArrayList<Tag>();
                list.write(round.size());
                for (Tag tag : round) {
                    byte[] rec = record(tag);
                    list.write(rec, 0, rec.length);
                }
                reply = list.toByteArray();
                break;
            case CMD_READ: {
                in.getInt();
                Tag tag = select(in);
                int bank = in.get(), addr = in.getShort(), count = in.getShort();
                if (!fits(tag, bank, addr, count)) {
                    reply = status(false);
                } else {
                    reply = ByteBuffer.allocate(1 + count * 2).put((byte) 1).put(tag.banks[bank], addr * 2, count * 2).array();
                }
                break;
            }
            case CMD_WRITE:
            case CMD_BLOCK_WRITE:
            case CMD_BLOCK_ERASE: {
                int pwd = in.getInt();
                Tag tag = select(in);
                int bank = in.get(), addr = in.getShort(), count = in.getShort();
                byte[] words = null;
                if (cmd != CMD_BLOCK_ERASE) {
                    words = new byte[count * 2];
                    in.get(words);
                }
                reply = status(write(tag, pwd, bank, addr, count, words));
                break;
            }
            case CMD_LOCK: {
                int pwd = in.getInt();
                Tag tag = select(in);
                int code = ((in.get() & 0xFF) << 16) | ((in.get() & 0xFF) << 8) | (in.get() & 0xFF);
                boolean ok = tag != null && authorized(tag, pwd);
                for (int k = 0; ok && k < 5; k++) {
                    if ((code >> (19 - 2 * k) & 1) != 0) {
                        tag.locked[k] = (code >> (9 - 2 * k) & 1) != 0;
                    }
                }
                reply = status(ok);
                break;
            }
            case CMD_GB_LOCK: {
                int pwd = in.getInt();
                Tag tag = select(in);
                int memory = in.get(), config = in.get(), action = in.get();
                boolean ok = tag != null && authorized(tag, pwd) && memory >= 0 && memory <= 3;
                if (ok) tag.locked[lockIndex(memory, 2)] = action != 0;
                reply = status(ok);
                break;
            }
            case CMD_KILL: {
                int pwd = in.getInt();
                Tag tag = select(in);
                boolean ok = tag != null && pwd != 0 && tag.password(0) == pwd;
                if (ok) field.remove(tag);
                reply = status(ok);
                break;
            }
            case CMD_LED:
                ledMode = in.get();
                in.get(ledBlink);
                reply = status(ledMode >= 0 && ledMode <= 2);
                break;
            case CMD_SET_BEEP:
                beep = in.get();
                reply = status(true);
                break;
            case CMD_TRIGGER_BEEP:
                lastBeepMs = in.getShort() & 0xFFFF;
                reply = status(beep == 1);
                break;
            case CMD_TEMPERATURE:
                reply = new byte[]{(byte) temperature};
                break;
            case CMD_FLASH_TAGS:
                ByteArrayOutputStream stored = new ByteArrayOutputStream();
                stored.write(flash.size());
                for (String epc : flash) {
                    stored.write(epc.length() / 2);
                    stored.write(ByteFormat.hexStringToBytes(epc), 0, epc.length() / 2);
                }
                reply = stored.toByteArray();
                break;
            case CMD_FLASH_COUNT:
                reply = new byte[]{(byte) (flash.size() >> 8), (byte) flash.size()};
                break;
            case CMD_FLASH_DELETE:
                flash.clear();
                reply = status(true);
                break;
            case CMD_JUMP_TO_BOOT:
                boot = true;
                reply = status(true);
                break;
            case CMD_START_UPDATE:
                updating = boot;
                firmwareBytes = 0;
                reply = status(boot);
                break;
            case CMD_UPDATE_DATA:
                if (updating) firmwareBytes += in.remaining();
                reply = status(updating);
                break;
            case CMD_STOP_UPDATE:
                reply = status(updating);
                boot = updating = false;
                break;
            default:
                return null;
        }
        return frame(header, cmd + 1, reply);
    }

    private static byte[] status(boolean ok) {
        return new byte[]{(byte) (ok ? 1 : 0)};
    }
}
