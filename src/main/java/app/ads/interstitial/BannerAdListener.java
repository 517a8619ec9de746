/*
 * Receives banner AdView events for one BannerAd and feeds them back into its InterstitialManager.
 * A close is forwarded to the banner's CloseListener, if one is set. An open updates both the
 * per-session state and the all-time display count kept in SharedPreferences.
 */
package app.ads.interstitial;

import android.content.SharedPreferences;

import com.google.android.gms.ads.AdListener;

import app.main.AppLogger;

public final class BannerAdListener extends AdListener {

    public final InterstitialManager interstitialManager;

    public final InterstitialManager.BannerAd bannerAd;

    public BannerAdListener(InterstitialManager interstitialManager, InterstitialManager.BannerAd bannerAd) {
        this.interstitialManager = interstitialManager;
        this.bannerAd = bannerAd;
    }

    @Override public void onAdClosed() {

        final InterstitialManager.CloseListener listener = bannerAd.getCloseListener();
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override public void onAdFailedToLoad(int errorCode) {
        AppLogger.INSTANCE.logStatusArgs(InterstitialManager.TAG, "Can't load ad: ", errorCode);
    }

    @Override public void onAdOpened() {
        // Restarting the session clock on every open makes the interval check in
        // canShowInterstitial measure time since the latest ad was opened.
        interstitialManager.session.setStartTime(System.currentTimeMillis());
        ++interstitialManager.session.displayCount;

        final SharedPreferences.Editor edit = interstitialManager.prefs.edit();
        // Read-then-write of the persisted total, which starts from 0 when the key is absent.
        edit.putInt("lft_interstitials_displayed", interstitialManager.getDisplayedCount() + 1)
            .apply();
    }

}
