/*
 * Stand-in for the ad SDK's banner sizes (com.facebook.ads), which this build can't have. It is not
 * the SDK: it only lets the app's code run.
 */
package com.facebook.ads;

public final class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
