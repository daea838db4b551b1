/*
 * Stand-in for the ad SDK's banner view (com.facebook.ads), which this build can't have. It is not
 * the SDK: it requests no ad and stays an empty view in its container.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    /** The real view fetches an ad here; there is no ad service behind the stand-in. */
    public void loadAd() {
    }

    /** The real view releases its ad here; the stand-in holds none. */
    public void destroy() {
    }
}
