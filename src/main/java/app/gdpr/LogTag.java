/*
 * Holds the shared log tag, which is RateManager's simple class name.
 */
package app.gdpr;

public final class LogTag {

	public static final String TAG = RateManager.class.getSimpleName();

	public static final String getTag() {
		return TAG;
	}
}
