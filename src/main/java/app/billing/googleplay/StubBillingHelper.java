/*
 * Placeholder billing backend. getCount returns 0, so the inherited hasItems is always false.
 * Calling isOwned, restore, launchPurchase or dispose on it throws NotImplementedError.
 */
package app.billing.googleplay;

import android.app.Activity;
import android.content.Context;

import kotlin.NotImplementedError;

/**
 * Dummy IAP implementation.
 */
public final class StubBillingHelper extends BillingHelper {
	public StubBillingHelper(Context context, InventorySource inventorySource) {
		super(context);
	}

	@Override
	public boolean isOwned(String sku) {
		throw new NotImplementedError();
	}

	@Override
	public void restore() {
		throw new NotImplementedError();
	}

	@Override
	public void launchPurchase(Activity activity, String sku) {
		throw new NotImplementedError();
	}

	@Override
	public void dispose() {
		throw new NotImplementedError();
	}

	@Override
	public int getCount() {
		return 0;
	}
}
