// Stand-in for Google Mobile Ads SDK 19.x (com.google.android.gms:play-services-ads), which no registry here serves.
// Every load is a request (logged under the tag "Ads") that ends in onAdFailedToLoad(3), "no fill": there is
// never an ad to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;

public class AdLoader {
    private AdListener adListener;
    private String adUnitId;

    public void loadAd(AdRequest request) {
        Log.i("Ads", "Native ad request for " + adUnitId + ": no fill (3)");
        if (adListener != null) {
            // Called inside loadAd itself, whereas the SDK reports load results later, after
            // loadAd returns.
            adListener.onAdFailedToLoad(3);
        }
    }

    public static class Builder {
        private final AdLoader loader = new AdLoader();

        public Builder(Context context, String adUnitId) { loader.adUnitId = adUnitId; }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) { return this; }

        public Builder withAdListener(AdListener listener) { loader.adListener = listener; return this; }

        public Builder withNativeAdOptions(NativeAdOptions options) { return this; }

        public AdLoader build() { return loader; }
    }
}
