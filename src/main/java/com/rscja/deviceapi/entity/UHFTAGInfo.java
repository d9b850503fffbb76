package com.rscja.deviceapi.entity;

/**
 * One tag as the reader reports it: EPC, TID and USER as hex, RSSI as text such as "-61.50".
 */
public class UHFTAGInfo {
    private String epc;
    private String tid;
    private String user;
    private String rssi;

    public String getEPC() {
        return epc;
    }

    public void setEPC(String epc) {
        this.epc = epc;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }
}
