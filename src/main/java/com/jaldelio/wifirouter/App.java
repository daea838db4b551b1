/*
 * Initializes the Audience Network ads SDK at process start, before any banner loads.
 */
package com.jaldelio.wifirouter;

import android.app.Application;

import com.facebook.ads.AudienceNetworkAds;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        AudienceNetworkAds.initialize(this);
    }
}
