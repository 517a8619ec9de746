/*
 * Shows a native app-install ad inside a container view. It loads the ad when the container
 * becomes visible and tears it down when the container is hidden. setVisible drives the flow:
 * loadAd builds an AdLoader whose app-install callback goes to populateAd. populateAd wraps bindAd
 * so that binding errors are reported instead of thrown. bindAd inflates the layout, wires and
 * fills the asset views, adds the view to the container and stores destroyCallback. The loading
 * flag and destroyCallback together gate requests, so a new load starts only when no request is
 * pending and no ad is bound.
 */
package app.ads

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import app.main.AppBase
import app.main.AppLogger
import app.main.CrashReporter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.NativeAppInstallAd
import com.google.android.gms.ads.formats.NativeAppInstallAdView

class NativeAdPresenter(private val context: Context, private val container: ViewGroup, private val adUnitId: String) {

    /**
     * True from the start of loadAd until the listener reports a load or a failure, so repeated
     * setVisible(true) calls issue only one request.
     */
    private var loading: Boolean = false
    /**
     * Set by bindAd once an ad view is in the container and cleared when the container is hidden,
     * so a non-null value blocks further loads.
     */
    private var destroyCallback: (() -> Unit)? = null

    fun setVisible(visible: Boolean) {
        container.visibility = if (visible) View.VISIBLE else View.GONE

        // Example: setVisible(true) twice in a row sends one request, because the first call sets
        // loading; after binding, destroyCallback keeps later calls from reloading until the
        // container has been hidden once.
        if (visible && !loading && destroyCallback == null) {
            loadAd()
        } else if (!visible) {
            // Hiding only tears down an ad that is already bound; a request still in flight keeps
            // running and binds its ad when it arrives.
            if (destroyCallback != null) {
                destroyCallback!!()
                // Cleared so that the next setVisible(true) loads a fresh ad.
                destroyCallback = null
            }
        }
    }

    private fun loadAd() {
        loading = true
        // The loader requests only app-install ads, starts video assets muted, and hands each
        // loaded ad to populateAd.
        val adLoader = AdLoader.Builder(context, adUnitId)
            .forAppInstallAd { ad -> populateAd(ad) }
            .withAdListener(object: AdListener() {
                // Clearing loading lets a later setVisible(true) retry; the error code is only
                // logged.
                override fun onAdFailedToLoad(errorCode: Int) {
                    AppLogger.getInstance().logNotice("Native ad failed to load: ", errorCode)
                    loading = false
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    loading = false
                }
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setVideoOptions(
                        VideoOptions.Builder()
                            .setStartMuted(true)
                            .build()
                    )
                    .build()
            )
            .build()
        // The request itself comes from the shared helper on AppBase.
        adLoader.loadAd(AppBase.Companion.getAdmobHelper().buildAdRequest())
    }

    private fun populateAd(nativeAd: NativeAppInstallAd) {
        val crashReporter = CrashReporter.getInstance()
        try {
            // If binding throws, for example because an asset view is not the widget type it is
            // cast to, the exception goes to the crash reporter, nothing is added to the container
            // and destroyCallback stays unset.
            bindAd(nativeAd)
        } catch (ex: Exception) {
            crashReporter.reportException(ex)
        }
    }

    private fun bindAd(nativeAd: NativeAppInstallAd) {
        val inflater = LayoutInflater.from(context)

        // The container is passed for layout parameters only (attachToRoot is false); the view is
        // attached by hand at the end, after binding succeeds.
        val view = inflater.inflate(app.R.layout.native_ad_layout, container, false)
        val adView = view.findViewById<NativeAppInstallAdView>(app.R.id.ad_view)

        // Registering each asset view tells the ad view which child shows which asset.
        adView.headlineView = adView.findViewById(app.R.id.ad_headline)
        adView.bodyView = adView.findViewById(app.R.id.ad_body)
        adView.callToActionView = adView.findViewById(app.R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(app.R.id.ad_icon)
        adView.priceView = adView.findViewById(app.R.id.ad_price)
        adView.starRatingView = adView.findViewById(app.R.id.ad_stars)
        adView.storeView = adView.findViewById(app.R.id.ad_store)

        val mediaView = adView.findViewById<MediaView>(app.R.id.ad_media)
        // The media view adds its own children, and any ImageView among them gets adjustViewBounds
        // so it keeps the image's aspect ratio.
        mediaView.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                if (child is ImageView) {
                    child.adjustViewBounds = true
                }
            }

            override fun onChildViewRemoved(parent: View, child: View) {

            }
        })
        adView.mediaView = mediaView

        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.bodyView as TextView).text = nativeAd.body
        (adView.callToActionView as Button).text = nativeAd.callToAction

        if (nativeAd.icon == null) {
            adView.iconView.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(nativeAd.icon.drawable)
            adView.iconView.visibility = View.VISIBLE
        }

        // Example: price null, store empty and no rating hides the whole details group; with only
        // a price, the group stays shown but the store and star views inside it are hidden.
        val hasPrice = !nativeAd.price.isNullOrEmpty()
        val hasStore = !nativeAd.store.isNullOrEmpty()
        val hasStarRating = nativeAd.starRating != null
        if (!hasPrice && !hasStore && !hasStarRating) {
            adView.findViewById<ViewGroup>(app.R.id.ad_details).visibility = View.GONE
        } else {
            adView.priceView.visibility = if(hasPrice) View.VISIBLE else View.GONE
            adView.storeView.visibility = if(hasStore) View.VISIBLE else View.GONE
            adView.starRatingView.visibility = if(hasStarRating) View.VISIBLE else View.GONE
            if(hasPrice) (adView.priceView as TextView).text = nativeAd.price
            if(hasStarRating) (adView.starRatingView as RatingBar).rating = nativeAd.starRating.toFloat()
        }

        // The ad is assigned only after its asset views are registered and filled.
        adView.nativeAd = nativeAd

        container.addView(view)

        // Kept so that hiding the container destroys this ad and takes its view out.
        destroyCallback = {
            adView.destroy()
            container.removeView(view)
        }
    }
}
