/*
 * Wraps the default shared preferences with three int-valued delegates: the score-history date
 * filter, the last daily-problems date and the launch count. Each getter and setter passes the
 * delegate its matching KProperty from the static delegates array.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import app.prefs.list.PrefDelegate;
import app.prefs.list.PrefFactory;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class AppPreferences {

    public final PrefDelegate lastDailyProblemsDate;
    public final PrefDelegate launchCount;
    public final PrefDelegate scoreHistoryDateFilter;
    public final SharedPreferences prefs;
    /**
     * The order matters: index 0 is the date filter, 1 the last daily date and 2 the launch count,
     * and every getter and setter uses those fixed indexes.
     */
    public static final KProperty<?>[] delegates = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppPreferences.class), "selectedScoreHistoryDateFilter", "getSelectedScoreHistoryDateFilter()I")), Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppPreferences.class), "lastDailyProblemsDate", "getLastDailyProblemsDate()I")), Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppPreferences.class), "launchCount", "getLaunchCount()I"))};

    public final int getLastDailyProblemsDate() {
        return ((Number) this.lastDailyProblemsDate.getValue(this, delegates[1])).intValue();
    }

    public final int getLaunchCount() {
        return ((Number) this.launchCount.getValue(this, delegates[2])).intValue();
    }

    public final int getSelectedScoreHistoryDateFilter() {
        return ((Number) this.scoreHistoryDateFilter.getValue(this, delegates[0])).intValue();
    }

    public final void setLastDailyProblemsDate(int date) {
        this.lastDailyProblemsDate.setValue(this, delegates[1], date);
    }

    public final void setLaunchCount(int value) {
        this.launchCount.setValue(this, delegates[2], value);
    }

    public final void setSelectedScoreHistoryDateFilter(int value) {
        this.scoreHistoryDateFilter.setValue(this, delegates[0], value);
    }

    public AppPreferences(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A last daily date of -1 differs from any valid stored date, so a fresh install counts as
        // not yet having had its daily problems.
        this.scoreHistoryDateFilter = PrefFactory.intPref(this.prefs, "sh_date_filter", 0);
        this.lastDailyProblemsDate = PrefFactory.intPref(this.prefs, "last_daily_date", -1);
        // Starts at 0, and AdPlacementFilter lets no rate prompt show while it is 0.
        this.launchCount = PrefFactory.intPref(this.prefs, "launch_count", 0);
    }
}
