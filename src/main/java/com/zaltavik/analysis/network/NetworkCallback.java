/*
 * Callback told when connectivity changes, with whether any network is connected and whether it is
 * wifi.
 */
package com.zaltavik.analysis.network;

public interface NetworkCallback {
    void onNetworkChanged(boolean isConnected, boolean isWifi);
}
