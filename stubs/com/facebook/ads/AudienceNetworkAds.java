/*
 * Stand-in for the ad SDK's entry point (com.facebook.ads), which this build can't have. It is not
 * the SDK: it talks to no ad service and only lets the app's code run.
 */
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {

    private AudienceNetworkAds() {
    }

    /** The real SDK starts here; the stand-in has nothing to start. */
    public static void initialize(Context context) {
    }
}
