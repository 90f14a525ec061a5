/*
 * Result of loading a reward video: one method for success and one for failure.
 */
package com.up.ads.wrapper.video;

public interface UPRewardVideoLoadCallback {
    void onLoadSuccessed();

    void onLoadFailed();
}
