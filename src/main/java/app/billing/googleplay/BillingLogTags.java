/*
 * Logging tag holding GooglePlayPurchaseManager's simple class name, computed once at class load.
 */
package app.billing.googleplay;

public final class BillingLogTags {
	public static String getTag() {
		return tag;
	}

	public static final String tag = GooglePlayPurchaseManager.class.getSimpleName();
}
