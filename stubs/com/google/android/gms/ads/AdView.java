// Stand-in for Google Mobile Ads SDK 19.x (com.google.android.gms:play-services-ads), which no registry here serves.
// An empty view: each loadAd is a request that ends in "no fill" (logged under the tag "Ads"), so nothing shows.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "Banner ad request for " + adUnitId + ": no fill (3)");
    }

    public void pause() { }

    public void resume() { }

    public void destroy() { }
}
