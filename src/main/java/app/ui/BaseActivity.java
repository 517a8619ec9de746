/*
 * Base screen class that ties a toolbar, an optional banner ad and event-bus subscriptions to the
 * activity lifecycle. setContentView finds the toolbar, the shadow layout and the ad container by
 * id. It then calls the onContentReady hook and updateAdVisibility, and that ad check runs again
 * on every onStart and on each InventoryChangedEvent. The banner object is created in onCreate
 * only when AdMob is present, and it is paused, resumed and destroyed along with the activity. Bus
 * registration lasts from onStart to onStop, so the subscriber methods get events only while the
 * activity is started.
 */
package app.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdSize;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.main.AppBase;
import app.ads.interstitial.InterstitialManager;
import app.billing.googleplay.BillingHelper;
import app.billing.googleplay.GooglePlayPurchaseManager;
import events.FlowEvent;
import events.InventoryChangedEvent;
import events.NamedEvent;
import app.gdpr.EventLogger;

import net.zalneza.commonlib.views.DrawShadowFrameLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

abstract public class BaseActivity extends AppCompatActivity {
  public Toolbar toolbar;
  /**
   * Set by outside code and run once with true from onResumeFragments, then cleared.
   */
  public Function1<? super Boolean, Unit> pendingCallback;
  public ViewGroup adContainer;
  public InterstitialManager.BannerAd adManager;
  public final boolean adsEnabled = true;

  public final Toolbar getToolbar() {
    return toolbar;
  }

  /**
   * The field is cleared after the invoke, so a callback that sets a new pendingCallback from
   * inside its own invoke loses it.
   */
  public final void consumePendingCallback(boolean value) {
    if (pendingCallback != null) {
      pendingCallback.invoke(value);
    }

    pendingCallback = null;
  }

  /**
   * Returns early until a content view has set adContainer, and also when AdMob is absent, which
   * is the only case where onCreate left adManager null. Ads are hidden when the ads helper
   * reports items or owns "remove_all_ads". For example, a null helper leaves paused false, so the
   * banner loads.
   */
  public final void updateAdVisibility() {
    if (adContainer == null) {
      return;
    }

    AppBase.AppCompanion companion = AppBase.Companion;
    if (!companion.hasAdmob()) {
      return;
    }

    BillingHelper billingHelper = companion.getAdsHelper();
    boolean paused = billingHelper != null && billingHelper.hasItems();
    if (!paused) {
      BillingHelper ownershipHelper = companion.getAdsHelper();
      paused = ownershipHelper != null && ownershipHelper.isOwned("remove_all_ads");
    }

    companion.getAdmobHelper().setPaused(paused);
    if (paused) {
      // The banner is destroyed, not just hidden; if a later check finds paused false, it is
      // loaded again through loadOnLayout or loadBanner.
      adManager.destroy();
      adContainer.setVisibility(View.GONE);
    } else {
      if (loadsOnLayout()) {
        adManager.loadOnLayout(this, getWindowManager(), adContainer);
      } else {
        // The standard banner size
        adManager.loadBanner(this, adContainer, AdSize.BANNER);
      }

      adContainer.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The ad unit and placement come from hooks that return null unless a subclass overrides them.
    // adManager stays null without AdMob, which is why onPause, onResume and onDestroy check it.
    adManager = AppBase.Companion.hasAdmob()
        ? AppBase.Companion.getAdmobHelper().newBannerAd(getAdUnitId(), getAdPlacement())
        : null;

    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (adManager != null) {
      adManager.destroy();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public final void onEvent(FlowEvent event) {
    throw null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow, enabled in setContentView when showHomeAsUp is true, just finishes this
    // activity.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();

    if (adManager != null) {
      adManager.pauseBanner();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (adManager != null) {
      adManager.resumeBanner();
    }

    AppBase.AppCompanion companion = AppBase.Companion;
    // Purchases are refreshed on every resume, but only in premium mode, and the helper is cast to
    // GooglePlayPurchaseManager here.
    if (companion.isPremium() && companion.getAdsHelper() != null) {
      ((GooglePlayPurchaseManager)companion.getAdsHelper()).refreshPurchases();
      ((GooglePlayPurchaseManager)companion.getAdsHelper()).refreshSkuDetailsIfMissing();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    AppBase.Companion.getBus().register(this);

    // Remote settings are fetched again once their refresh interval has passed.
    AppBase.Companion.fetchRemoteSettings();

    // The bus is unregistered while stopped, so no InventoryChangedEvent arrives then; this
    // recheck picks up ownership changes made in the meantime.
    updateAdVisibility();
  }

  @Override
  public void onStop() {
    super.onStop();
    AppBase.Companion.getBus().unregister(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);

    toolbar = findViewById(app.main.ViewIds.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);

      // On API 21 and above the shadow drawn by DrawShadowFrameLayout is turned off whenever
      // usesShadowLayout is true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && usesShadowLayout()) {
        View vh = findViewById(app.main.ViewIds.shadowLayout);
        DrawShadowFrameLayout shadowLayout = vh instanceof DrawShadowFrameLayout ? (DrawShadowFrameLayout)vh : null;
        if (shadowLayout != null)
          shadowLayout.setShadowVisible(false, false);
      }
    }

    if (showHomeAsUp()) {
      ActionBar ab = getSupportActionBar();
      if (ab != null)
        ab.setDisplayHomeAsUpEnabled(true);
    }

    // A layout without this id leaves adContainer null, and updateAdVisibility then does nothing.
    adContainer = findViewById(app.main.ViewIds.adContainer);

    // Subclasses see the toolbar and action bar already set up here, but the ad state is not yet
    // applied.
    onContentReady();
    updateAdVisibility();
  }

  @Override
  public void onResumeFragments() {
    super.onResumeFragments();

    consumePendingCallback(true);
  }

  public void onContentReady() {
  }

  public boolean showHomeAsUp() {
    return true;
  }

  public boolean usesShadowLayout() {
    return true;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public final void onEvent(NamedEvent event) {
    // Starts the purchase flow for the SKU named in the event and logs "request_purchase" with
    // that SKU; without an ads helper the event is ignored.
    if (AppBase.Companion.getAdsHelper() != null) {
        AppBase.Companion.getAdsHelper().launchPurchase(this, event.getName());
        EventLogger.instance.logEventWith("request_purchase", bundle -> {
            bundle.putString("sku", event.getName());
            return Unit.INSTANCE;
        });
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public final void onEvent(InventoryChangedEvent event) {
    updateAdVisibility();
  }

  public String getAdUnitId() {
    return null;
  }

  public String getAdPlacement() {
    return null;
  }

  public boolean loadsOnLayout() {
    return false;
  }
}
