/*
 * Tests the store screen opened from the launcher's menu: which packs are listed, what a row tap
 * opens, how a price appears on the buy button, and what happens when a purchase flow ends without
 * payment. openStore launches the app, taps the store menu item and builds StoreActivity from the
 * intent it starts. rowOf finds a pack's row by its displayed title. Billing works partly on a
 * background dispatcher, so idleUntil advances the main looper and sleeps briefly until a
 * condition holds. The tests reach GooglePlayPurchaseManager through the app base and call its
 * callbacks themselves to play the part of the billing service.
 */
package net.zalneza.problemappslib.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ads.AppHolder;
import app.ads.Product;
import app.billing.googleplay.GooglePlayPurchaseManager;
import app.main.AppBase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.zalneza.android.chess_problems.R;
import net.zalneza.problemappslib.StartApp;
import net.zalneza.problemappslib.ui.StoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The store as the main screen's menu opens it: packs for sale, the all-packs offer, a row, refresh, a buy tap. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class StoreScreenTest {

    /** Runs the main looper, the clock moving on, until the condition holds (billing also works on a background dispatcher). */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 100 ms of main-looper time, about 50 simulated seconds. The 10 ms
        // real sleep lets background threads run between rounds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Checks once more, so running out of rounds fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** The launcher's options menu, item "store", and the screen it starts. */
    private static Activity openStore() {
        Activity main;
        try {
            main = StartApp.launch().get();
        } catch (Exception e) {
            // launch declares Exception, so the failure is wrapped in an unchecked error to keep
            // this helper's signature free of it.
            throw new AssertionError(e);
        }
        // clickMenuItem returns false if the menu has no such item, which fails the test here.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_open_store));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), intent.getComponent().getClassName());
        Activity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    /** The pack list's row of a pack, found by its title. */
    private static View rowOf(Activity store, Product pack) {
        // Only rows currently attached to the RecyclerView are searched, so a pack scrolled out of
        // view is reported as missing.
        RecyclerView list = store.findViewById(R.id.packList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.title);
            if (title.getText().toString().equals(pack.getTitle(store))) {
                return row;
            }
        }
        throw new AssertionError("no row for " + pack.getKey());
    }

    @Test
    public void storeListsPacksForSaleAndTheOfferAndARowOpensThePack() {
        Activity store = openStore();
        List<String> texts = StartApp.textsShown(store.getWindow().getDecorView());

        assertTrue(texts.contains("Store"));
        assertTrue(texts.contains("Extensions"));
        assertTrue(texts.contains("All packs"));
        // What billing reports for sale at this moment, which is also where the row tap and buy
        // tests take their pack from.
        List<Product> forSale = AppHolder.getInstance().getBilling().getAvailableProblems();
        assertFalse(forSale.isEmpty());
        for (Product pack : AppHolder.getInstance().getCatalog().getProductList()) {
            // Each paid pack's title must be on screen and each sample's must not. The pack key
            // names the pack in the failure message.
            assertEquals(pack.getKey(), !pack.isSample(), texts.contains(pack.getTitle(store)));
        }

        Product pack = forSale.get(0);
        rowOf(store, pack).performClick();
        Intent opened = shadowOf(store).getNextStartedActivity();
        assertEquals("net.zalneza.android.chess_problems.ui.GameActivity", opened.getComponent().getClassName());
        // The game receives the pack's id in the GA_A extra; -1 would mean the extra is missing.
        assertEquals(pack.getId(), opened.getIntExtra("GA_A", -1));
    }

    @Test
    public void refreshShowsThePriceBillingKnowsOnTheBuyButton() throws Exception {
        Activity store = openStore();
        GooglePlayPurchaseManager billing = (GooglePlayPurchaseManager) AppBase.Companion.getAdsHelper();
        // Waiting for the first SKU details shows billing has connected and answered once, so the
        // menu refresh below goes through a live client.
        idleUntil(() -> !billing.getSkuDetailsMap().isEmpty());
        Product pack = AppHolder.getInstance().getBilling().getAvailableProblems().get(0);
        TextView buy = rowOf(store, pack).findViewById(R.id.plainButton);
        assertEquals("Buy", buy.getText().toString());

        // The test's own call: the store answers the SKU's details with a price.
        billing.onSkuDetailsResponse(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(
                new SkuDetails("{\"productId\":\"" + AppHolder.getInstance().getStoreTitle() + pack.getKey() + "\",\"price\":\"2,49 €\"}")));
        // Purchases were refreshed when the screen resumed; billing drops a refresh within a second of that.
        Thread.sleep(1100);
        assertTrue(shadowOf(store).clickMenuItem(R.id.menu_store_refresh));
        idleUntil(() -> "2,49 €".equals(((TextView) rowOf(store, pack).findViewById(R.id.plainButton)).getText().toString()));
        // Knowing the price does not make the pack owned.
        assertFalse(billing.isOwned(pack.getKey()));
    }

    @Test
    public void buyTapLaunchesThePurchaseFlowAndThePackStaysUnowned() throws Exception {
        Activity store = openStore();
        GooglePlayPurchaseManager billing = (GooglePlayPurchaseManager) AppBase.Companion.getAdsHelper();
        idleUntil(() -> !billing.getSkuDetailsMap().isEmpty());

        // The test's own client: it records how each purchase flow ends and hands that on to the app.
        List<Integer> flowResults = new ArrayList<>();
        // Every result passes through to onPurchasesUpdated, so the app sees the same end of the
        // flow that the test records.
        BillingClient client = BillingClient.newBuilder(store).setListener((result, purchases) -> {
            flowResults.add(result.getResponseCode());
            billing.onPurchasesUpdated(result, purchases);
        }).build();
        client.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) { }

            public void onBillingServiceDisconnected() { }
        });
        // From here on the app's purchase calls go to this client, so the test sees how the flow
        // launched by the tap ends.
        billing.setBillingClient(client);

        Product pack = AppHolder.getInstance().getBilling().getAvailableProblems().get(0);
        View row = rowOf(store, pack);
        // Rows show the buy action on either the plain or the accent button; whichever is visible
        // is the one tapped.
        View buy = row.findViewById(R.id.plainButton).getVisibility() == View.VISIBLE
                ? row.findViewById(R.id.plainButton) : row.findViewById(R.id.accentButton);
        assertEquals("Buy", ((TextView) buy).getText().toString());
        buy.performClick();
        idleUntil(() -> !flowResults.isEmpty());

        assertEquals(1, (int) flowResults.get(0)); // USER_CANCELED: the flow ended, unpaid
        assertFalse(billing.isOwned(pack.getKey()));
        // The cancelled flow leaves the pack on the for-sale list.
        assertTrue(AppHolder.getInstance().getBilling().getAvailableProblems().contains(pack));
        shadowOf(Looper.getMainLooper()).idle();
        // After billing's update has been processed, the pack's row must still be on screen.
        rowOf(store, pack);
    }
}
