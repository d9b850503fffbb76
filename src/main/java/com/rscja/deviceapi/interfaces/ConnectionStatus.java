/*
 * Link states passed to connection status callbacks: connected or disconnected.
 */
package com.rscja.deviceapi.interfaces;

public enum ConnectionStatus {
    CONNECTED,
    DISCONNECTED
}
