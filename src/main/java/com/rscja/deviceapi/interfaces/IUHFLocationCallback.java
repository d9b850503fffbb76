package com.rscja.deviceapi.interfaces;

public interface IUHFLocationCallback {
    /**
     * @param value 1..100, higher when the tag is nearer; 0 when it is not seen
     */
    void getLocationValue(int value);
}
