/*
 * Abstract base for an in-app purchase backend. Subclasses implement purchase launching, ownership
 * checks, restore, disposal and the item count, while the base keeps the Context, a
 * String-to-String value map and shared helpers. hasItems derives from the subclass's getCount,
 * getValue turns a missing entry into an empty string, and fireInventoryChanged posts an
 * InventoryChangedEvent on the application bus so listeners can react.
 */
package app.billing.googleplay;

import android.app.Activity;
import android.content.Context;

import app.main.AppBase;
import app.main.AppLogger;

import events.InventoryChangedEvent;

import util.LogTags;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for in-app purchases.
 */

public abstract class BillingHelper {
	public final Context context;
	public final Map<String, String> values;

	public final Context getContext() {
		return context;
	}

	public final boolean hasItems() {
		return getCount() > 0;
	}

	public abstract void launchPurchase(Activity activity, String sku);

	public abstract boolean isOwned(String sku);

	public final void fireInventoryChanged() {
		AppLogger.INSTANCE.logTrace(LogTags.tagFor(this), "Fire IabInventoryChanged event");

		AppBase.Companion.getBus().post(new InventoryChangedEvent());
	}

	public abstract int getCount();

	public final void putValue(String key, String value) {
		values.put(key, value);
	}

	public final String getValue(String key) {
		String value = values.get(key);
		return value == null ? "" : value;
	}

	public abstract void restore();

	public abstract void dispose();

	public BillingHelper(Context context) {
		super();

		this.context = context;

		this.values = new HashMap<>();
	}
}
