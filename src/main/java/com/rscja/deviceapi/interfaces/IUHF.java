/*
 * Reader operations shared by links: filter, run and stop an inventory, read buffered tags, query
 * state.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

public interface IUHF {
    boolean setFilter(int bank, int ptr, int len, String data);

    boolean startInventoryTag();

    UHFTAGInfo readTagFromBuffer();

    boolean stopInventory();

    boolean isWorking();

    ConnectionStatus getConnectStatus();
}
