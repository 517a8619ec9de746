/*
 * Robolectric test that hands the billing manager a purchase it cannot verify, then checks that
 * nothing changes. The pack is not owned, the owned count stays 0, ads stay on, and the paid pack
 * remains among the available problems but not among the visible ones.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import app.billing.googleplay.GooglePlayPurchaseManager;
import app.main.AppBase;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** A purchase the app can't verify (it has no licence key) leaves everything unowned. */
@RunWith(RobolectricTestRunner.class)
public class UnpaidBillingTest {

    /** Runs the main looper until the condition holds (billing works on a background dispatcher too). */
    private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds, each idling the main looper and then sleeping 10 ms. That allows
        // roughly 5 s of real time before the assertion below fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void unverifiedPurchaseLeavesEverythingUnowned() throws Exception {
        // In this app the ads helper is the Google Play purchase manager, which exposes the
        // purchase callback used below.
        GooglePlayPurchaseManager billing = (GooglePlayPurchaseManager) AppBase.Companion.getAdsHelper();
        Product paidPack = null;
        // Keeps the last product that is not a sample.
        for (Product p : AppHolder.getInstance().getCatalog().getProductList()) {
            if (!p.isSample()) {
                paidPack = p;
            }
        }
        final String sku = paidPack.getKey();

        // Connected at start (the buy tap itself is the store screen's test).
        idleUntil(() -> !billing.getSkuDetailsMap().isEmpty());

        // A purchase handed in by the test: the app has no licence key, so it can't be verified.
        Purchase purchase = new Purchase("{\"productId\":\"" + AppHolder.getInstance().getStoreTitle() + sku
                + "\",\"purchaseState\":0,\"purchaseToken\":\"t\",\"acknowledged\":true}", "c2lnbmF0dXJl");
        // Response code 0 is the billing library's OK, so the purchase goes through the normal
        // update path.
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(purchase));

        assertFalse(billing.isOwned(sku));
        assertEquals(0, billing.getCount());
        assertFalse(AppBase.Companion.isAdFree());
        assertFalse(AppHolder.getInstance().getBilling().getVisibleProblems().contains(paidPack));
        assertTrue(AppHolder.getInstance().getBilling().getAvailableProblems().contains(paidPack));
    }
}
