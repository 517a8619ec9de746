/*
 * Stores two kinds of progress in the given SharedPreferences: one int for the last problem
 * touched and one int for each problem index. Both values go through delegates that PrefFactory
 * builds in the constructor, so every getter and setter reads and writes those same preferences.
 */
package app.ads;

import android.content.SharedPreferences;

import app.prefs.list.ListPrefDelegate;
import app.prefs.list.PrefDelegate;
import app.prefs.list.PrefFactory;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class ProgressPrefs {
    public final PrefDelegate lastProblemPref;
    public ListPrefDelegate<Integer> problemProgress;

    /**
     * Kotlin property reference passed to the int delegate on every get and set of the last
     * problem; index 0 is the only entry.
     */
    public static final KProperty[] propertyRefs
            = new KProperty[] { Reflection.mutableProperty1(
            new MutablePropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(ProgressPrefs.class), "lastProgressProblem", "getLastProgressProblem()I"))};

    public final int getProblemProgress(int problemIndex) {
        return ((Number) this.problemProgress.getValue(CollectionsKt.listOf(problemIndex))).intValue();
    }

    public final int getLastProgressProblem() {
        return ((Number) this.lastProblemPref.getValue(this, propertyRefs[0])).intValue();
    }

    public final void setProblemProgress(int problemIndex, int value) {
        this.problemProgress.setValue(CollectionsKt.listOf(problemIndex), value);
    }

    public final void setLastProgressProblem(int i) {
        this.lastProblemPref.setValue(this, propertyRefs[0], i);
    }

    public ProgressPrefs(SharedPreferences prefs) {
        // Reads as -1 until a value has been set.
        this.lastProblemPref = PrefFactory.intPref(prefs, "last_progress_problem", -1);
        // Values are keyed by a one-element list holding the problem index.
        this.problemProgress = PrefFactory.intPrefWithArgsDefaults(prefs, "PKlast", 1, null, 0, 4, null);
    }
}
