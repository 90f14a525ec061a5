// Stand-in for the Facebook Audience Network SDK's AdSize (width -1: the full width of the screen).
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(-1, 250);
    /** For interstitial ads only: an AdView refuses it. */
    public static final AdSize INTERSTITIAL = new AdSize(0, 0);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
