/*
 * Ad formats; AdAdapter sends the lowercased name to the auction service.
 */
package com.up.ads.adapter.common;

public enum AdType {
    BANNER,
    RECTANGLE,
    INTERSTITIAL,
    REWARDVIDEO,
    EXIT
}
