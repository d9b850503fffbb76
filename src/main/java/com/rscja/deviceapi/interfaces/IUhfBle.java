/*
 * Bluetooth LE reader operations beyond IUHF: list reads from the tag buffer, erase, kill and GB
 * lock, buzzer, LED-free settings such as tag focus and sleep time, flash-stored tags, barcode
 * scanning and a jump to the boot loader. The two uhfGBTagLock overloads differ only in the filter
 * group, which the longer one takes before memory, config and action.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;
import java.util.List;

public interface IUhfBle extends IUHF {
    boolean uhfJump2BootSTM32();

    List<UHFTAGInfo> readTagFromBufferList_EpcTidUser();

    List<UHFTAGInfo> readTagFromBufferList();

    boolean eraseData(String accessPwd, int selEnable, int selBank, int selAddr, String selMask, int bank, int addr, int len);

    boolean killTag(String accessPwd, int filterWordAddr, int filterWordnum, int power, String epc);

    int getReaderAwaitSleepTime();

    boolean setTagFocus(boolean isOpen);

    byte[] getEPCAndTIDUserMode();

    boolean setEPCAndTIDUserModeEx(int epc, int tid, int user, int userAddress, int userLength);

    boolean setEPCMode();

    /**
     * Takes a float, unlike IUHFProtocolParse.setJumpFrequencySendData, which takes an int in kHz.
     */
    boolean setFreHop(float fre);

    String generateLockCode(ArrayList<Integer> lockBanks, int lockMode);

    int[] getQTPara();

    boolean setQTPara(boolean enable);

    UHFTAGInfo inventorySingleTag();

    List<UHFTAGInfo> getTagDataFromFlash();

    int getAllTagTotalFromFlash();

    boolean uhfGBTagLock(String accessPwd, int memory, int config, int action);

    boolean uhfGBTagLock(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, int memory, int config, int action);

    boolean setPwm(int a, int b);

    boolean triggerBeep(int time);

    /**
     * Two forms of one scan: decoded text here, raw bytes from scanBarcodeToBytes.
     */
    String scanBarcode();

    byte[] scanBarcodeToBytes();

    int[] getPwm();

    int getRFLink();

    boolean setRFLink(int mode);

    boolean setBeep(boolean isOpen);
}
