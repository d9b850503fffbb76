package com.rscja.deviceapi.interfaces;

/**
 * The data link to a reader: sends one command frame and returns the reply frame, or null when
 * none arrives within the timeout.
 */
public interface IBluetoothData {
    byte[] sendAndReceive(byte[] data, int timeout);
}
