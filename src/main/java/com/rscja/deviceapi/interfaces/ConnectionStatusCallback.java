/*
 * Callback that receives a link's new connection status and the device it concerns.
 */
package com.rscja.deviceapi.interfaces;

public interface ConnectionStatusCallback<T> {
    void getStatus(ConnectionStatus connectionStatus, T device);
}
