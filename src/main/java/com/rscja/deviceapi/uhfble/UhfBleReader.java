/*
 * Drives a UHF RFID reader over a Bluetooth link through one shared instance. Almost every
 * operation takes the same path: the protocol parser chosen at construction builds a request
 * frame, sendCommand passes it to the static IBluetoothData with a timeout, and the parser decodes
 * any non-empty reply. A null or empty reply turns into false, null or -1 instead. Tag polling
 * fills a small buffer so that readTagFromBuffer can hand out one tag per call. startInventoryTag,
 * stopInventory and the connection callback keep a working flag current. setBluetoothData has to
 * be called before any command; until then no request gets a reply and every parse step is
 * skipped.
 */
package com.rscja.deviceapi.uhfble;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.rscja.deviceapi.DefaultProtocolParser;
import com.rscja.deviceapi.SecondaryProtocolParser;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.IBluetoothData;
import com.rscja.deviceapi.interfaces.IUHFProtocolParse;
import com.rscja.deviceapi.interfaces.IUhfBle;
import com.rscja.deviceapi.interfaces.KeyEventCallback;

import core.util.common.ByteFormat;
import core.util.common.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Also implements ConnectionStatusCallback, so changes in the link state can reset the inventory
 * state held in this object.
 */
public class UhfBleReader implements IUhfBle, ConnectionStatusCallback {
    private final String logTag = "RFIDWithUHFBLEN51";
    /**
     * The field is volatile because getInstance uses double-checked locking, and another thread
     * must never see a half-built reader.
     */
    private static volatile UhfBleReader instance;
    /**
     * The field is static, so the link belongs to the class rather than to one instance, and each
     * call to setBluetoothData replaces it for every caller.
     */
    static IBluetoothData bluetoothData;
    /**
     * Holds the tags from the last poll that have not been handed out yet. Null means nothing is
     * buffered, and startInventoryTag resets it to null.
     */
    private List<UHFTAGInfo> tagBuffer = null;
    private int tagIndex = -1;
    /**
     * Timeout passed to sendCommand for tag polls. It is lower than commandTimeout, so a poll that
     * gets no answer ends sooner than an ordinary command.
     */
    protected final int readTagTimeout = 400;
    /**
     * Set once in the constructor from deviceType. Every outgoing frame is built by it and every
     * reply is decoded by it.
     */
    protected IUHFProtocolParse protocolParser = null;//协议解析器
    /**
     * Used by every request-reply call here except tag polling, which uses readTagTimeout, and the
     * inventory start, which passes 10.
     */
    protected final int commandTimeout = 1000;//指令超时时间
    // 1 selects the secondary protocol parser, any other value the default one
    public static int deviceType = 0;
    /**
     * The field is volatile because startInventoryTag, stopInventory and the connection callback
     * write it, while isWorking reads it without taking a lock.
     */
    private volatile boolean working = false;
    /**
     * Holds the last status reported through getStatus. It stays DISCONNECTED until the first
     * callback arrives.
     */
    private ConnectionStatus connectStatus = ConnectionStatus.DISCONNECTED;

    /**
     * The lock is taken only while instance is still null. The second null check inside the lock
     * stops two threads that both saw null from building two readers.
     */
    public static UhfBleReader getInstance() {
        if (instance == null) {
            synchronized (UhfBleReader.class) {
                if (instance == null) {
                    instance = new UhfBleReader();
                }
            }
        }
        return instance;
    }

    private UhfBleReader() {
        // deviceType is read only here, so it must be set before the first getInstance call.
        // Changing it later does not switch the parser of the existing instance.
        protocolParser = (deviceType == 1) ? SecondaryProtocolParser.getInstance() : DefaultProtocolParser.getInstance();
    }

    public void setBluetoothData(IBluetoothData bluetoothData) {
        UhfBleReader.bluetoothData = bluetoothData;
    }

    /**
     * The single point where bytes leave this class. It returns null when no link has been set,
     * and callers treat that the same as an empty reply.
     */
    protected byte[] sendCommand(byte[] data, int timeout) {
        if (bluetoothData != null) {
            return bluetoothData.sendAndReceive(data, timeout);
        }
        return null;
    }

    @Override
    public void getStatus(ConnectionStatus connectionStatus, Object device) {
        DebugLog.log(logTag,"getStatus " + " status=" + connectionStatus);
        connectStatus = connectionStatus;
        if (ConnectionStatus.DISCONNECTED == connectionStatus) {
            working = false;
        }
    }

    public boolean  free() {
        return false;
    }

    public boolean init(Context context) {
        return false;
    }

    public boolean uhfBlockPermalock(String accessPwd, int memBank, int offset, int blockcount, String strLockCode, int timeout, int memHead, int threshold, int order, byte[] rRFU) {
        return false;
    }

    /**
     * Fills the filter arguments with 0, 0, 0 and "00", the same filler that every short overload
     * in this class passes, then delegates to the full form.
     */
    public boolean writeData(String password, int memBank, int wordAddr, int wordCount, String data) {
        return writeData(password,0,0,0,"00",memBank,wordAddr,wordCount,data);
    }

    public boolean writeData(String password, int filterBank, int filterWordAddr, int filterWordnum, String epc, int memBank, int wordAddr, int wordCount, String data) {
        // Sends the write frame with commandTimeout and returns parseWriteData's verdict on the
        // reply. No reply, or an empty one, gives false without parsing.
        byte[] revData = sendCommand(protocolParser.getWriteSendData(password, filterBank, filterWordAddr, filterWordnum, epc, memBank, wordAddr, wordCount, data), commandTimeout);
        if(revData != null && revData.length > 0) {
            return protocolParser.parseWriteData(revData);
        }
        return false;
    }

    /**
     * Uses the same 0, 0, 0, "00" filter filler as the other short overloads.
     */
    public String readData(String password, int memBank, int wordAddr, int wordCount) {
        return readData(password, 0,0,0,"00",memBank,wordAddr,wordCount);
    }

    /**
     * Returns the string produced by parseReadData, or null when the reply is missing or empty.
     */
    public String readData(String password, int filterBank, int filterWordAddr, int filterWordnum, String epc, int memBank, int wordAddr, int wordCount) {
        byte[] revData = sendCommand(protocolParser.getReadSendData(password,filterBank,filterWordAddr,filterWordnum,epc,memBank,wordAddr,wordCount), commandTimeout);
        if(revData != null && revData.length > 0) {
            return protocolParser.parseReadData(revData);
        }
        return null;
    }

    /**
     * Sends a jump frame built with argument 0x01. uhfJump2BootSTM32 sends the same frame type
     * with 0x00, and both replies are decoded by parseUHFJump2BootData.
     */
    public boolean uhfJump2Boot() {
        byte[] revData = sendCommand(protocolParser.uhfJump2BootSendData((char)0x01),commandTimeout);
        if(revData != null && revData.length > 0) {
            return protocolParser.parseUHFJump2BootData(revData);
        }
        return false;
    }

    @Override
    public boolean uhfJump2BootSTM32() {
        byte[] revData = sendCommand(protocolParser.uhfJump2BootSendData((char)0x00),commandTimeout);
        if(revData != null && revData.length > 0) {
            return protocolParser.parseUHFJump2BootData(revData);
        }
        return false;
    }

    /**
     * Each of the three update calls sends one frame and returns only the parser's verdict on it.
     * None of them checks whether an earlier call succeeded, so the sequence and any stop on
     * failure are left to the caller.
     */
    public boolean uhfStartUpdate() {
        byte[] revData = sendCommand(protocolParser.uhfStartUpdateSendData(),commandTimeout);
        if(revData != null && revData.length > 0) {
            return protocolParser.parseUHFStartUpdateData(revData);
        }
        return false;
    }

    public boolean uhfUpdating(byte[] data) {
        byte[] revData = sendCommand(protocolParser.uhfUpdatingSendData(data),commandTimeout);
        if(revData != null && revData.length > 0) {
            return protocolParser.parseUHFUpdatingData(revData);
        }
        return false;
    }

    public boolean uhfStopUpdate() {
        byte[] revData = sendCommand(protocolParser.UHFStopUpdateSendData(),commandTimeout);
        if(revData != null && revData.length > 0) {
            return protocolParser.parseUHFStopUpdateData(revData);
        }
        return false;
    }

    public String getSTM32Version() {
        return null;
    }

    public ConnectionStatus getConnectStatus() {
        return connectStatus;
    }

    @Override
    public synchronized List<UHFTAGInfo> readTagFromBufferList_EpcTidUser() {
        byte[] revData = sendCommand(protocolParser.getReadTagSendData(), readTagTimeout);
        List<UHFTAGInfo> list = null;
        if(revData != null && revData.length > 0) {
            list = protocolParser.parseReadTagDataEPC_TID_USER(revData);

            if (list == null || list.size() == 0) {
                if(DebugLog.isDebug()) {
                    // The raw reply is logged in hex only in debug mode, so that a failed parse
                    // can be traced back to the bytes that caused it.
                    Log.e(logTag, "readTagFromBufferList_EpcTidUser 解析数据失败,原始数据:"+ByteFormat.bytesToHexString(revData,revData.length));
                }
                return null;
            } else {
                if(DebugLog.isDebug()){
                    DebugLog.log(logTag,"readTagFromBufferList list.size"+list.size());
                }

                if(TextUtils.isEmpty(list.get(0).getEPC())) {
                    if(DebugLog.isDebug()){
                        DebugLog.log(logTag,"EPC is null");
                    }
                    return null;
                }
            }
        }
        return  list;
    }

    @Override
    public synchronized List<UHFTAGInfo> readTagFromBufferList() {
        byte[] revData = sendCommand(protocolParser.getReadTagSendData(), readTagTimeout);
        List<UHFTAGInfo> list = null;
        if(revData != null && revData.length > 0) {
            if(DebugLog.isDebug()) {
                Log.e(logTag,"readTagFromBufferList,原始数据:"+ByteFormat.bytesToHexString(revData,revData.length));
            }
            list = protocolParser.parseReadTagData_EPC(
                    revData);
            if (list == null || list.size() == 0) {
                if(DebugLog.isDebug()){
                    Log.e(logTag, "readTagFromBufferList 解析数据失败");
                }
                return null;
            } else {
                    if(DebugLog.isDebug()){
                        DebugLog.log(logTag,"readTagFromBufferList list.size"+list.size());
                    }

                    if(TextUtils.isEmpty(list.get(0).getEPC())) {
                        if(DebugLog.isDebug()){
                            DebugLog.log(logTag,"EPC is null");
                        }
                        return null;
                    }
            }
        }
        return  list;
    }

    /**
     * Serves one tag per call from the buffer and polls the device only when the buffer is empty.
     * For example, if a poll returns 3 tags, the first call returns tag 1, the next two calls
     * return tags 2 and 3 without any device traffic, and the fourth call polls again.
     */
    public synchronized UHFTAGInfo readTagFromBuffer() {
        if (tagBuffer != null && tagBuffer.size() > 0) {
                UHFTAGInfo tag = tagBuffer.get(0);
                // Removing the head means tags come out in the order the parser listed them.
                tagBuffer.remove(0);
                return tag;
        }

        // Replaces the buffer with the result of a fresh poll. If the poll returns null, tagBuffer
        // stays null and this method returns null.
        tagBuffer = readTagFromBufferList();
        if (tagBuffer != null && tagBuffer.size() > 0) {
                UHFTAGInfo tag = tagBuffer.get(0);
                tagBuffer.remove(0);
                return tag;
        }

        return null;
    }

    public boolean lockMem(String password, String lockCode) {
        // Uses the same 0, 0, 0, "00" filter filler as the other short overloads.
        return lockMem(password,0,0,0,"00",lockCode);
    }

    public boolean lockMem(String password, int filterBank, int filterWordAddr, int filterWordnum, String epc, String lockCode) {
        // The reply is decoded by parseLockData, the same decoder that uhfGBTagLock uses.
        byte[] revData = sendCommand(protocolParser.getLockSendData(password, filterBank, filterWordAddr, filterWordnum, epc, lockCode), commandTimeout);
        if(revData != null && revData.length > 0) {
            return protocolParser.parseLockData(revData);
        }

        return false;
    }

    public boolean eraseData(String accessPwd, int memBank, int wordAddr, int wordCount) {
        // Short form: no filter (selEnable 0), as the other short overloads.
        return eraseData(accessPwd,0,0,0,"00",memBank,wordAddr,wordCount);
    }

    @Override
    public boolean eraseData(String accessPwd, int selEnable, int selBank, int selAddr, String selMask, int bank, int addr, int len) {
        // selEnable, bank and len are narrowed to char before they reach the parser; selBank and
        // addr are passed as int.
        byte[] revData = sendCommand(protocolParser.blockEraseDataSendData(accessPwd,(char)selEnable,selBank,selAddr,selMask,(char)bank,addr,(char)len),commandTimeout);
        if(revData != null && revData.length > 0) {
            return protocolParser.parseBlockEraseDataData(revData);
        }
        return false;
    }

    /**
     * Uses the same 0, 0, 0, "00" filler for the filter address, filter count, power and EPC.
     */
    public boolean killTag(String accessPwd) {
        return killTag(accessPwd,0,0,0,"00");
    }

    @Override
    public boolean killTag(String accessPwd, int filterWordAddr, int filterWordnum, int power, String epc) {
        byte[] revData = sendCommand(protocolParser.getKillSendData(accessPwd,filterWordAddr,filterWordnum,power,epc),commandTimeout);
        if(revData != null && revData.length > 0) {
            return protocolParser.parseKillData(revData);
        }
        return false;
    }

    /**
     * Returns the parser's value, or -1 when the reply is missing or empty.
     */
    public int getProtocol() {
        byte[] revData = sendCommand(protocolParser.getProtocolSendData(),commandTimeout);
        if(revData != null && revData.length > 0) {
            return protocolParser.parseGetProtocolData(revData);
        }
        return -1;
    }

    public boolean setProtocol(int protocol) {
        byte[] revData = sendCommand(protocolParser.setProtocolSendData(protocol),commandTimeout);
        if(revData != null && revData.length > 0) {
            return protocolParser.parseSetProtocolData(revData);
        }
        return false;
    }

    public void setKeyEventCallback(KeyEventCallback keyEventCallback) {

    }

    public void setConnectionStatusCallback(ConnectionStatusCallback<Object> connectionStatusCallback) {

    }

    public boolean blockWriteData(String password, int memBank, int wordAddr, int wordCount, String data, int mode, int accessPwdAddr, int accessPwdLen, String epc) {
        // memBank, mode and accessPwdLen are narrowed to char; wordAddr, wordCount and
        // accessPwdAddr are passed through as int.
        byte[] revData = sendCommand(protocolParser.blockWriteDataSendData(password,(char)memBank,wordAddr,wordCount,data,(char)mode, accessPwdAddr,(char)accessPwdLen,epc),commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseBlockWriteData(revData);
        }
        return false;
    }

    @Override
    public int getReaderAwaitSleepTime() {
        // Returns -1 when the reply is missing or empty, otherwise the parsed value.
        byte[] revData = sendCommand(protocolParser.getReaderAwaitSleepTimeSendData(),commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseGetReaderAwaitSleepTimeData(revData);
        }
        return -1;
    }

    public boolean setReaderAwaitSleepTime(int sec) {
        // Accepts only 0 to 254; a negative value or anything from 255 up throws before any frame
        // is sent. So 254 is sent, while 255 throws IllegalArgumentException, and every accepted
        // value fits unchanged in the char cast below.
        if ((0 > sec) || (0xff <= sec)) {
            throw new IllegalArgumentException();
        }
        byte[] revData = sendCommand(protocolParser.setReaderAwaitSleepTimeSendData((char)sec),commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseSetReaderAwaitSleepTimeData(revData);
        }
        return false;
    }

    @Override
    public boolean setTagFocus(boolean isOpen) {
        // true is sent as 1 and false as 0.
        byte[] revData = sendCommand(protocolParser.setTagfocusSendData((char)(isOpen?1:0)),commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseSetTagfocusData(revData);
        }
        return false;
    }

    public boolean setEPCAndTIDMode() {
        byte[] revData = sendCommand(protocolParser.setEPCAndTIDModeSendData(),commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseSetEPCAndTIDModeData(revData);
        }
        return false;
    }

    /**
     * Neither mode value is range-checked here; both go to the parser as int.
     */
    public boolean setEPCAndTIDUserMode(int tidMode, int userMode) {
        byte[] revData = sendCommand(protocolParser.setEPCAndTIDUserModeSendData(tidMode,userMode),commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseSetEPCAndTIDUserModeData(revData);
        }
        return false;
    }

    @Override
    public byte[] getEPCAndTIDUserMode() {

        // Both selector arguments are 0. The method returns the bytes from parseGetEPCTIDModeData,
        // or null when the reply is missing or empty.
        byte[] revData = sendCommand(protocolParser.getEPCTIDModeSendData((char)0, (char)0), commandTimeout);
        if (revData != null && revData.length > 0) {
            return protocolParser.parseGetEPCTIDModeData(revData);
        }
        return null;
    }

    public int getEPCAndTIDUserModeEx(int [] epcMode, int [] tidMode, int[] userMode, int[] userAddress) {
        return 0;
    }

    @Override
    public boolean setEPCAndTIDUserModeEx(int epc, int tid, int user, int userAddress, int userLength) {
        return false;
    }

    @Override
    public boolean setEPCMode() {

        byte[] revData = sendCommand(protocolParser.setEPCModeSendData(),commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseSetEPCModeData(revData);
        }
        return false;
    }

    public boolean setFastID(boolean flag) {
        return false;
    }

    /**
     * The method is synchronized like the tag reads and the inventory start and stop, so on this
     * instance a mode change cannot run in the middle of a poll. Only 0 and 1 are accepted; any
     * other value throws before anything is sent.
     */
    public synchronized boolean setR6Workmode(int workmode) {
        if ((workmode != 0x00) && (workmode != 0x01)) {
            throw new IllegalArgumentException();
        }
        byte[] revData = sendCommand(protocolParser.setR6WorkmodeSendData((char)workmode),commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseSetR6WorkModeData(revData);
        }
        return false;
    }

    public int getFrequencyMode() {
        byte[] revData = sendCommand(protocolParser.getFrequencyModeSendData(),commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseGetFrequencyModeData(revData);
        }
        return -1;
    }

    public boolean setFrequencyMode(int freMode) {
        byte[] revData = sendCommand(protocolParser.setFrequencyModeSendData(freMode),commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseSetFrequencyModeData(revData);
        }
        return false;
    }

    @Override
    public boolean setFreHop(float fre) {
        // The value is multiplied by 1000 and truncated toward zero. For example, 920.125 becomes
        // 920125.
        int freKHz = (int)(fre*1000);
        byte[] revData = sendCommand(protocolParser.setJumpFrequencySendData(freKHz),commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseSetJumpFrequencyData(revData);
        }
        return false;
    }

    public int getBattery() {
        return 0;
    }

    public int getTemperature() {
        byte[] revData = sendCommand(protocolParser.getTemperatureSendData(), commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseTemperatureData(revData);
        }
        return -1;
    }

    public int getCW(){
        byte[] revData = sendCommand(protocolParser.getCWSendData(), commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseGetCWData(revData);
        }
        return -1;
    }

    public boolean  setCW(int cw){
        byte[] revData = sendCommand(protocolParser.setCWSendData((char)cw), commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseSetCWData(revData);
        }
        return false;
    }

    /**
     * The bytes from parseGetGen2Data are widened to chars by ByteFormat. The method returns null
     * when either the reply or the parsed data is missing or empty.
     */
    public char[] getGen2(){
        byte[] revData = sendCommand(protocolParser.getGen2SendData(), commandTimeout);
        if(revData != null && revData.length>0) {
            byte[] scanBytes = protocolParser.parseGetGen2Data(revData);
            if(scanBytes != null && scanBytes.length>0) {
                return ByteFormat.bytesToChars(scanBytes, scanBytes.length);
            }
        }
        return null;
    }

    public boolean setGen2(int q, int session, int target, int mode, int dr, int coding, int pertnoext, int sel,
                           int pilottone, int authenable, int tagfv, int tagfm, int erg1, int erg2){

        // All fourteen values are narrowed to char and passed in the same order as the parameters.
        byte[] revData = sendCommand(protocolParser.setGen2SendData((char)q,(char)session,(char)target,(char)mode,(char)dr,(char)coding,(char)pertnoext,(char)sel,
                (char)pilottone,(char)authenable,(char)tagfv,(char)tagfm,(char)erg1,(char)erg2), commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseSetGen2Data(revData);
        }
        return false;
    }

    /**
     * outPower goes to the parser as int, with no range check in this method.
     */
    public boolean setPower(int outPower) {
        byte[] revData = sendCommand(protocolParser.setPowerSendData(outPower), commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseSetPowerData(revData);
        }
        return false;
    }

    public int getPower() {
        byte[] revData = sendCommand(protocolParser.getPowerSendData(), commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseGetPowerData(revData);
        }
        return -1;
    }

    public boolean setFilter(int filterType, int snEnable, int fwbEnable, String filterStr) {
        // Only filterType is narrowed to char; the two enable flags go to the parser as int.
        byte[] revData = sendCommand(protocolParser.setFilterSendData((char)filterType,snEnable,fwbEnable,filterStr), commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseSetFilterData(revData);
        }
        return false;
    }

    public synchronized boolean startInventoryTag() {
        // Drops tags left from the previous run, so readTagFromBuffer cannot return them after a
        // new start; synchronized with the tag reads, so a poll in progress ends first.
        tagBuffer = null;

        // The reply is ignored and a timeout of only 10 is used, so this call waits very little
        // for an answer. The method returns true whatever the device does.
        sendCommand(protocolParser.getStartInventoryTagSendData(),10);
        try {
            // Pauses after the start command before working is set to true.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Keeps the interrupt for the caller; the start command has already been sent.
            Thread.currentThread().interrupt();
        }
        working = true;
        return true;
    }

    public synchronized boolean stopInventory(){
        // The reply is ignored. working is cleared and true is returned even when no link is set.
        sendCommand(protocolParser.getStopInventorySendData(),commandTimeout);
        working = false;
        return true;
    }

    public String getVersion(){
        byte[] revData = sendCommand(protocolParser.getVersionSendData(), commandTimeout);
        if(revData != null && revData.length>0) {
            return protocolParser.parseVersionData(revData);
        }
        return null;
    }

    @Override
    public String generateLockCode(ArrayList<Integer> lockBanks, int lockMode) {
        // Computed by the parser alone, with no device traffic.
        return protocolParser.generateLockCode(lockBanks, lockMode);
    }

    @Override
    public int[] getQTPara() {
        return null;
    }

    @Override
    public boolean setQTPara(boolean enable) {
        return false;
    }

    @Override
    public UHFTAGInfo inventorySingleTag() {
        // Runs a single inventory round and returns the parsed tag, or null when the reply is
        // missing or empty.
        byte[] reData = sendCommand(protocolParser.getInventorySingleTagSendData(),commandTimeout);
        if(reData != null&&reData.length>0){
            return protocolParser.parseInventorySingleTagData(reData);
        }
        return null;
    }

    /**
     * blinkOfLed sends LED mode 2 with the given timing. openLed sends mode 1 and closeLed sends
     * mode 0, both with all timing values set to 0; all three go through setLed.
     */
    public boolean blinkOfLed(int duration, int interval, int count) {
        return setLed((char)2, duration, interval, count);
    }

    public boolean openLed() {
        return setLed((char)1, 0, 0, 0);
    }

    public boolean closeLed() {
        return setLed((char)0, 0, 0, 0);
    }

    private boolean setLed(char mode, int duration, int interval, int count) {
        byte[] revData = sendCommand(protocolParser.setLedSendData(mode, duration, interval, count), commandTimeout);
        if(revData != null && revData.length > 0) {
            return protocolParser.parseSetLedData(revData);
        }
        return false;
    }

    @Override
    public List<UHFTAGInfo> getTagDataFromFlash() {
        byte[] revData = sendCommand(protocolParser.btGetTagDataFromFlashSendData(), commandTimeout);
        if(revData != null && revData.length > 0) {
            byte[] scanBytes = protocolParser.parseBtGetTagDataFromFlashData(revData);

            if(scanBytes != null && scanBytes.length > 0) {
                //有数据
                List<UHFTAGInfo> listTag = new ArrayList<>();
                // Expected layout: one count byte, then for each tag a length byte followed by
                // that many EPC bytes. For example, [02, 02, AA, BB, 01, CC] gives two tags whose
                // EPCs are the hex of AA BB and of CC. Bytes are masked with 0xFF so that counts
                // and lengths from 128 to 255 are not read as negative.
                int tagCount = scanBytes[0] & 0xFF;
                int index = 1;
                for(int i=0;i<tagCount;i++){
                    // If the data runs out before the count is reached, the loop stops and returns
                    // the tags decoded so far instead of throwing.
                    if (index >= scanBytes.length) {
                        break;
                    }
                    int epcLen = scanBytes[index++] & 0xFF;
                    // A length byte larger than the bytes that remain ends decoding; that tag and
                    // any after it are dropped.
                    if (epcLen > scanBytes.length - index) {
                        break;
                    }
                    UHFTAGInfo tag = new UHFTAGInfo();
                    // Java evaluates arguments left to right, so the start index is read before
                    // index += epcLen runs. The copy therefore covers [index, index+epcLen), and
                    // index is left pointing at the next length byte.
                    byte[] epc = Arrays.copyOfRange(scanBytes, index, index+=epcLen);
                    tag.setEPC(ByteFormat.bytesToHexString(epc, epc.length));
                    listTag.add(tag);
                }
                // A count of 0 gives an empty list, not null. Null comes only from a missing reply
                // or from no parsed data.
                return listTag;
            }
        }

        return null;
    }

    @Override
    public int getAllTagTotalFromFlash() {
        // Returns -1 when the reply is missing or empty.
        byte[] revData = sendCommand(protocolParser.btGetAllTagNumFromFlashSendData(), commandTimeout);
        if(revData != null && revData.length > 0) {
            return protocolParser.parseBtGetAllTagNumFromFlashData(revData);
        }

        return -1;
    }

    public boolean deleteAllTagToFlash() {
        byte[] revData = sendCommand(protocolParser.btDeleteAllTagToFlashSendData(), commandTimeout);
        if(revData != null && revData.length > 0) {
            return protocolParser.parseBtDeleteAllTagToFlashData(revData);
        }

        return false;
    }

    @Override
    public boolean uhfGBTagLock(String accessPwd, int memory, int config, int action) {
        // Uses the same 0, 0, 0, "00" filter filler as the other short overloads.
        return uhfGBTagLock(accessPwd, 0,0,0,"00", memory, config, action);
    }

    @Override
    public boolean uhfGBTagLock(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, int memory, int config, int action) {
        // filterBank, memory, config and action are narrowed to char. The reply is decoded with
        // parseLockData, the same decoder lockMem uses.
        byte[] revData = sendCommand(protocolParser.GBTagLockSendData(accessPwd, (char)filterBank, filterPtr, filterCnt,filterData,(char)memory,(char)config,(char)action), commandTimeout);
        if(revData != null && revData.length > 0) {
            return protocolParser.parseLockData(revData);
        }

        return false;
    }

    @Override
    public boolean setPwm(int i, int i1) {
        return false;
    }

    @Override
    public boolean triggerBeep(int time) {
        // time goes to the parser unchanged, and the parser's verdict on the reply is returned.
        byte[] revData = sendCommand(protocolParser.triggerBeepSendData(time), commandTimeout);
        if(revData != null && revData.length > 0) {
            return protocolParser.parseTriggerBeepData(revData);
        }
        return false;
    }

    @Override
    public String scanBarcode() {
        return null;
    }

    @Override
    public byte[] scanBarcodeToBytes() {
        return new byte[0];
    }

    @Override
    public int[] getPwm() {
        return null;
    }

    @Override
    public int getRFLink() {
        return 0;
    }

    @Override
    public boolean setRFLink(int mode) {
        return false;
    }

    @Override
    public boolean setBeep(boolean isOpen) {
        // true is sent as 1 and false as 0.
        byte[] revData = sendCommand(protocolParser.setBeepSendData((char)(isOpen?1:0)), commandTimeout);
        if(revData != null && revData.length > 0) {
            return protocolParser.parseSetBeepData(revData);
        }
        return false;
    }

    @Override
    public boolean isWorking() {
        // Reflects the last startInventoryTag or stopInventory call, or a disconnect callback. The
        // device itself is not queried.
        return working;
    }
}
