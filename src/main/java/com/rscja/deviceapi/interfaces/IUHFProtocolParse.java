/*
 * Every reader command is a pair of methods here: a SendData method builds the frame to hand to
 * IBluetoothData.sendAndReceive, and the matching parse method reads the reply that comes back. In
 * the TCP test, setPowerSendData(18) goes out and parseSetPowerData accepts the reply, then
 * getPowerSendData goes out and parseGetPowerData returns 18. Start, stop and read-tag frames have
 * no single reply: tags stream in after the start frame, and one reply can carry several tags, so
 * those parsers return lists.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the reader's command frames and parses its replies. A reply that is not the whole, valid
 * answer to the command parses as false, -1 or null.
 */
public interface IUHFProtocolParse {
    /**
     * The filter arguments come as filterBank, filterPtr, filterCnt and filterData, followed by
     * the memory bank, word address and word count; read, lock and kill take the same filter group
     * in the same order.
     */
    byte[] getWriteSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, int memBank, int wordAddr, int wordCount, String data);

    boolean parseWriteData(byte[] data);

    byte[] getReadSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, int memBank, int wordAddr, int wordCount);

    String parseReadData(byte[] data);

    /**
     * Argument order and types differ from getWriteSendData: memBank and the filter fields are
     * char, and the filter group comes after the data. A caller moved from one method to the other
     * must reorder its arguments.
     */
    byte[] blockWriteDataSendData(String accessPwd, char memBank, int wordAddr, int wordCount, String data, char filterBank, int filterPtr, char filterCnt, String filterData);

    boolean parseBlockWriteData(byte[] data);

    /**
     * Here the filter role is taken by selEnable, selBank, selAddr and selMask, and wordCount is a
     * char.
     */
    byte[] blockEraseDataSendData(String accessPwd, char selEnable, int selBank, int selAddr, String selMask, char memBank, int wordAddr, char wordCount);

    boolean parseBlockEraseDataData(byte[] data);

    byte[] getLockSendData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, String lockCode);

    byte[] GBTagLockSendData(String accessPwd, char filterBank, int filterPtr, int filterCnt, String filterData, char memory, char config, char action);

    boolean parseLockData(byte[] data);

    String generateLockCode(ArrayList<Integer> lockBanks, int lockMode);

    byte[] getKillSendData(String killPwd, int filterBank, int filterPtr, int filterCnt, String filterData);

    boolean parseKillData(byte[] data);

    byte[] getInventorySingleTagSendData();

    /**
     * Returns one tag, unlike the list parsers below.
     */
    UHFTAGInfo parseInventorySingleTagData(byte[] data);

    /**
     * After this frame goes out the reader streams tag replies unasked; in the TCP test two tags
     * arrive and are polled without another command.
     */
    byte[] getStartInventoryTagSendData();

    /**
     * In the TCP test this frame goes out through sendRaw while an inventory is running.
     */
    byte[] getStopInventorySendData();

    byte[] getReadTagSendData();

    /**
     * A single reply can hold several tags, so the result is a list.
     */
    List<UHFTAGInfo> parseReadTagData_EPC(byte[] data);

    List<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte[] data);

    byte[] setFilterSendData(char bank, int ptr, int len, String data);

    boolean parseSetFilterData(byte[] data);

    byte[] setPowerSendData(int power);

    boolean parseSetPowerData(byte[] data);

    byte[] getPowerSendData();

    int parseGetPowerData(byte[] data);

    byte[] setFrequencyModeSendData(int mode);

    boolean parseSetFrequencyModeData(byte[] data);

    byte[] getFrequencyModeSendData();

    int parseGetFrequencyModeData(byte[] data);

    byte[] setJumpFrequencySendData(int freKHz);

    boolean parseSetJumpFrequencyData(byte[] data);

    byte[] setProtocolSendData(int protocol);

    boolean parseSetProtocolData(byte[] data);

    byte[] getProtocolSendData();

    int parseGetProtocolData(byte[] data);

    byte[] setCWSendData(char cw);

    boolean parseSetCWData(byte[] data);

    byte[] getCWSendData();

    int parseGetCWData(byte[] data);

    byte[] setGen2SendData(char q, char session, char target, char mode, char dr, char coding, char pertnoext, char sel, char pilottone, char authenable, char tagfv, char tagfm, char erg1, char erg2);

    boolean parseSetGen2Data(byte[] data);

    byte[] getGen2SendData();

    /**
     * Returns the reply's raw settings bytes rather than a decoded value.
     */
    byte[] parseGetGen2Data(byte[] data);

    byte[] setReaderAwaitSleepTimeSendData(char sec);

    boolean parseSetReaderAwaitSleepTimeData(byte[] data);

    byte[] getReaderAwaitSleepTimeSendData();

    int parseGetReaderAwaitSleepTimeData(byte[] data);

    byte[] setR6WorkmodeSendData(char mode);

    boolean parseSetR6WorkModeData(byte[] data);

    byte[] setTagfocusSendData(char focus);

    boolean parseSetTagfocusData(byte[] data);

    byte[] setEPCModeSendData();

    boolean parseSetEPCModeData(byte[] data);

    byte[] setEPCAndTIDModeSendData();

    boolean parseSetEPCAndTIDModeData(byte[] data);

    byte[] setEPCAndTIDUserModeSendData(int userPtr, int userLen);

    boolean parseSetEPCAndTIDUserModeData(byte[] data);

    byte[] getEPCTIDModeSendData(char rev1, char rev2);

    /**
     * Returns raw mode bytes; callers decode them.
     */
    byte[] parseGetEPCTIDModeData(byte[] data);

    byte[] getTemperatureSendData();

    int parseTemperatureData(byte[] data);

    byte[] getVersionSendData();

    String parseVersionData(byte[] data);

    byte[] setBeepSendData(char open);

    boolean parseSetBeepData(byte[] data);

    byte[] triggerBeepSendData(int time);

    boolean parseTriggerBeepData(byte[] data);

    byte[] setLedSendData(char mode, int duration, int interval, int count);

    boolean parseSetLedData(byte[] data);

    byte[] uhfJump2BootSendData(char selector);

    boolean parseUHFJump2BootData(byte[] data);

    byte[] uhfStartUpdateSendData();

    boolean parseUHFStartUpdateData(byte[] data);

    byte[] uhfUpdatingSendData(byte[] data);

    boolean parseUHFUpdatingData(byte[] data);

    byte[] UHFStopUpdateSendData();

    boolean parseUHFStopUpdateData(byte[] data);

    byte[] btGetTagDataFromFlashSendData();

    byte[] parseBtGetTagDataFromFlashData(byte[] data);

    byte[] btGetAllTagNumFromFlashSendData();

    int parseBtGetAllTagNumFromFlashData(byte[] data);

    byte[] btDeleteAllTagToFlashSendData();

    boolean parseBtDeleteAllTagToFlashData(byte[] data);
}
