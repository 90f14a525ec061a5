/*
 * Watches Android connectivity broadcasts and passes each change on to registered listeners as two
 * flags: connected and Wi-Fi. A lazily created shared instance holds one receiver, a registered
 * flag and the listener list. register must run before any listener is called, and unregister
 * detaches the receiver from the given context. Listeners are added and removed under a lock on
 * the list, and each broadcast works on a copy, so the list can change while callbacks are
 * running.
 */
package com.zaltavik.analysis.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.zaltavik.analysis.device.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkMonitor {
    private BroadcastReceiver receiver;
    private List<NetworkCallback> callbacks = new ArrayList<NetworkCallback>();
    /**
     * Double-checked locking in getInstance depends on this field being volatile, so that other
     * threads see a fully built instance.
     */
    private static volatile NetworkMonitor instance;

    public static NetworkMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Becomes true only after registerReceiver returns without throwing. register checks it so
     * that a second receiver is not installed.
     */
    private boolean registered;

    public boolean isRegistered() {
        return registered;
    }

    public NetworkMonitor() {

    }

    public void register(Context context) {
        if (!registered) {
            receiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    try {
                        boolean isConnected = false;
                        boolean isWifi = false;
                        isConnected = DeviceInfo.isNetworkConnected(context);
                        // The code treats a network type code of 1 as Wi-Fi. Any other value,
                        // including when there is no network, gives false.
                        isWifi = (DeviceInfo.getNetworkType(context) == 1);
                        if (callbacks != null) {
                            // Listeners are copied under the lock and called outside it, so a
                            // callback that adds or removes listeners does not change the list
                            // being iterated.
                            List<NetworkCallback> clist = new ArrayList<NetworkCallback>();
                            synchronized (callbacks) {
                                clist.addAll(callbacks);
                            }
                            for (NetworkCallback nc : clist) {
                                // Each listener has its own try block, so one that throws does not
                                // stop the listeners after it from being notified.
                                try {
                                    nc.onNetworkChanged(isConnected, isWifi);
                                } catch (Exception e) {
                                    e.printStackTrace();

                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            try {
                context.registerReceiver(receiver, filter);
                // The flag is set only after registration succeeds. A failed attempt leaves it
                // false, so a later register call tries again.
                registered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void unregister(Context context) {

        try {
            // If the receiver was never registered with this context, the platform throws. The
            // exception is printed and registered keeps its current value.
            context.unregisterReceiver(receiver);
            registered = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void addCallback(NetworkCallback callback) {
        if (callbacks == null) {
            callbacks = new ArrayList<NetworkCallback>();
        }
        synchronized (callbacks) {
            // contains compares with equals, so a listener added twice is stored once and is
            // notified once per change.
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

    }

    public void removeCallback(NetworkCallback callback) {
        synchronized (callbacks) {
            if (callbacks.contains(callback)) {
                callbacks.remove(callback);
            }
        }
    }

}
