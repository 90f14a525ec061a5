/*
 * Called with the userId once the analytics server has assigned one.
 */
package com.up.ads.analysis.global.core;

public interface UserIdListener {
    void onUserIdReady(String userId);
}
