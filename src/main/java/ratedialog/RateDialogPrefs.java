/*
 * Keeps the rate-dialog state in SharedPreferences: first launch time, whether the dialog may
 * show, successful in-app review launches, and per-location display counts and last display times.
 * Fixed settings use PrefDelegate with a KProperty from delegatedProperties. Per-location values
 * use ListPrefDelegate with a one-element argument list.
 */
package ratedialog;

import android.content.SharedPreferences;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import app.prefs.list.PrefDelegate;
import app.prefs.list.ListPrefDelegate;
import app.prefs.list.PrefFactory;

public final class RateDialogPrefs {
	/**
	 * Kotlin property references for the three fixed settings. Index 0 is used by the first-launch
	 * accessors, 1 by the show-dialog accessors and 2 by the review-launch getter.
	 */
	public static final KProperty[] delegatedProperties = {
			Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(RateDialogPrefs.class),
					"firstLaunchTimeMillis", "getFirstLaunchTimeMillis()J")),
			Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(RateDialogPrefs.class),
					"canShowRateDialog", "getCanShowRateDialog()Z")),
			Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(RateDialogPrefs.class),
					"gpInAppReviewSuccessfulFlowLaunches", "getGpInAppReviewSuccessfulFlowLaunches()I"))
	};

	public final PrefDelegate firstLaunchTime;
	public final PrefDelegate showRateDialog;
	public final PrefDelegate gpLaunches;
	public final ListPrefDelegate<Integer> rateDisplays;
	public final ListPrefDelegate<Long> lastDisplayTime;

	public boolean getCanShowRateDialog() {
		return (Boolean)this.showRateDialog.getValue(this, delegatedProperties[1]);
	}

	public void setCanShowRateDialog(boolean canShow) {
		this.showRateDialog.setValue(this, delegatedProperties[1], canShow);
	}

	public long getFirstLaunchTimeMillis() {
		Number value = (Number)this.firstLaunchTime.getValue(this, delegatedProperties[0]);
		return value.longValue();
	}

	public void setFirstLaunchTimeMillis(long timeMillis) {
		this.firstLaunchTime.setValue(this, delegatedProperties[0], timeMillis);
	}

	public int getGpInAppReviewSuccessfulFlowLaunches() {
		Number value = (Number)this.gpLaunches.getValue(this, delegatedProperties[2]);
		return value.intValue();
	}

	/**
	 * The location becomes the single key argument. With the "_" separator set in the constructor,
	 * location "home" reads the key rate_dialog_displays_home, which defaults to 0.
	 */
	public int getRateDisplays(String location) {
		Number displays = this.rateDisplays.getValue(CollectionsKt.listOf(location));
		return displays.intValue();
	}

	public long getLastDisplayTime(String location) {
		Number displayTime = this.lastDisplayTime.getValue(CollectionsKt.listOf(location));
		return displayTime.longValue();
	}

	/**
	 * The count is read, increased by one, written and applied, and then the timestamp gets a
	 * separate apply, so the two updates are not atomic together.
	 */
	public void recordDisplay(String location, long now) {
		this.rateDisplays.setValue(CollectionsKt.listOf(location), this.getRateDisplays(location) + 1);
		this.lastDisplayTime.setValue(CollectionsKt.listOf(location), now);
	}

	public RateDialogPrefs(SharedPreferences prefs) {
		super();
		this.firstLaunchTime = PrefFactory.longPrefDefaults(prefs, "first_launch_time", 0L, 2, (Object)null);
		this.showRateDialog = PrefFactory.booleanPref(prefs, "show_rate_dialog", true);
		this.gpLaunches = PrefFactory.intPrefDefaults(prefs, "gp_iar_launches", 0, 2, (Object)null);
		// Mask 12 sets bits 4 and 8, so the null separator becomes "_" and the default becomes 0.
		// argCount 1 means every call must pass exactly one argument, or buildKey throws.
		this.rateDisplays = PrefFactory.intPrefWithArgsDefaults(prefs, "rate_dialog_displays", 1, (String)null, 0, 12, (Object)null);
		this.lastDisplayTime = PrefFactory.longPrefWithArgsDefaults(prefs, "rate_dialog_last_display_time", 1, (String)null, 0L, 12, (Object)null);
	}
}
