/*
 * Callback run with the key code of each device key press.
 */
package com.rscja.deviceapi.interfaces;

public interface KeyEventCallback {
    void onKeyDown(int keycode);
}
