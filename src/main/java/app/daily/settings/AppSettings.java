/*
 * Gives typed access to the app's settings stored in the default shared preferences. The
 * constructor builds each PrefDelegate with a key and a default. Each getter or setter then passes
 * the delegate this object and the KProperty at a fixed index in delegatedProperties, and that
 * index has to match the property named at that slot. Adding a setting therefore means adding an
 * array entry, a field, a constructor line and the accessors together. The first four settings use
 * fixed keys; the rest take their keys from string resources.
 */
package app.daily.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import app.prefs.list.PrefDelegate;
import app.prefs.list.PrefFactory;

import java.util.List;

import net.zalneza.android.chess_problems.R;

public final class AppSettings
{
    /**
     * Slots 0 to 3 are declared mutable and slots 4 to 13 read-only. The order fixes the indexes
     * the accessors use; autoSkipProblems, for example, is slot 8.
     */
    public static final KProperty<?>[] delegatedProperties = {
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppSettings.class), "isBrowserDisplayed", "isBrowserDisplayed()Z")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppSettings.class), "selectedScoreHistoryDateFilter", "getSelectedScoreHistoryDateFilter()I")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppSettings.class), "selectedProgressPacks", "getSelectedProgressPacks()Ljava/util/List;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppSettings.class), "firstSamplesTried", "getFirstSamplesTried()Z")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppSettings.class), "isSoundEnabled", "isSoundEnabled()Z")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppSettings.class), "boardTheme", "getBoardTheme()Ljava/lang/String;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppSettings.class), "showInstructions", "getShowInstructions()Z")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppSettings.class), "showBoardCoords", "getShowBoardCoords()Z")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppSettings.class), "autoSkipProblems", "getAutoSkipProblems()Z")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppSettings.class), "highlightCheck", "getHighlightCheck()Z")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppSettings.class), "highlightLastMove", "getHighlightLastMove()Z")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppSettings.class), "showLegalMoves", "getShowLegalMoves()Z")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppSettings.class), "canFlipBoard", "getCanFlipBoard()Z")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AppSettings.class), "keepScreenOn", "getKeepScreenOn()Z"))};

    /**
     * Kept so that preference keys can be resolved from string resources.
     */
    public final Context context;
    public final SharedPreferences preferences;
    public final PrefDelegate browserDisplayed;
    public final PrefDelegate scoreHistoryDateFilter;
    public final PrefDelegate selectedProgressPacks;
    public final PrefDelegate firstSamplesTried;
    public final PrefDelegate soundEnabled;
    public final PrefDelegate boardTheme;
    public final PrefDelegate showInstructions;
    public final PrefDelegate showBoardCoords;
    public final PrefDelegate autoSkipProblems;
    public final PrefDelegate highlightCheck;
    public final PrefDelegate highlightLastMove;
    public final PrefDelegate showLegalMoves;
    public final PrefDelegate canFlipBoard;
    public final PrefDelegate keepScreenOn;

    public AppSettings(Context context)
    {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Fixed keys for state the app writes through the setters below. A fresh install starts
        // with the browser hidden, filter 0 and samples not tried.
        browserDisplayed = PrefFactory.booleanPref(preferences, "browser_displayed", false);
        scoreHistoryDateFilter = PrefFactory.intPref(preferences, "sh_date_filter", 0);
        selectedProgressPacks = PrefFactory.intListPref(preferences, "PH_progress_selected");
        firstSamplesTried = PrefFactory.booleanPref(preferences, "PH_first_samples", false);

        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

        soundEnabled = PrefFactory.booleanPref(preferences, getPreferenceString(R.string.pref_key_enable_sounds), true);
        // The board theme defaults to null when none was ever stored, so callers need to handle a
        // missing theme.
        boardTheme = PrefFactory.stringPref(preferences, getPreferenceString(R.string.pref_key_board_theme), null);
        // Sound, instructions, last-move highlight, legal moves, board flipping and keep-screen-on
        // default to on; coordinates, auto skip and check highlight default to off.
        showInstructions = PrefFactory.booleanPref(preferences, getPreferenceString(R.string.pref_key_show_instructions), true);
        showBoardCoords = PrefFactory.booleanPref(preferences, getPreferenceString(R.string.pref_key_board_coordinates), false);
        autoSkipProblems = PrefFactory.booleanPref(preferences, getPreferenceString(R.string.pref_key_autoskip_problems), false);
        highlightCheck = PrefFactory.booleanPref(preferences, getPreferenceString(R.string.pref_key_highlight_check), false);
        highlightLastMove = PrefFactory.booleanPref(preferences, getPreferenceString(R.string.pref_key_highlight_last_move), true);
        showLegalMoves = PrefFactory.booleanPref(preferences, getPreferenceString(R.string.pref_key_show_legal_moves), true);
        canFlipBoard = PrefFactory.booleanPref(preferences, getPreferenceString(R.string.pref_key_flip_board), true);
        keepScreenOn = PrefFactory.booleanPref(preferences, getPreferenceString(R.string.pref_key_keep_screen_on), true);
    }

    public final boolean getAutoSkipProblems()
    {
        // The index passed has to be this property's slot in delegatedProperties, here 8. The cast
        // to Boolean unboxes the delegate's value.
        return (Boolean) autoSkipProblems.getValue(this, delegatedProperties[8]);
    }

    public final String getBoardTheme()
    {
        return (String) boardTheme.getValue(this, delegatedProperties[5]);
    }

    public final boolean getCanFlipBoard()
    {
        return (Boolean) canFlipBoard.getValue(this, delegatedProperties[12]);
    }

    public final boolean getFirstSamplesTried()
    {
        return (Boolean) firstSamplesTried.getValue(this, delegatedProperties[3]);
    }

    public final boolean getHighlightCheck()
    {
        return (Boolean) highlightCheck.getValue(this, delegatedProperties[9]);
    }

    public final boolean getHighlightLastMove()
    {
        return (Boolean) highlightLastMove.getValue(this, delegatedProperties[10]);
    }

    public final boolean getKeepScreenOn()
    {
        return (Boolean) keepScreenOn.getValue(this, delegatedProperties[13]);
    }

    @SuppressWarnings("unchecked")
    public final List<Integer> getSelectedProgressPacks()
    {
        // Unchecked cast: the list is whatever the intListPref delegate returns for this key.
        return (List<Integer>) selectedProgressPacks.getValue(this, delegatedProperties[2]);
    }

    public final boolean getShowBoardCoords()
    {
        return (Boolean) showBoardCoords.getValue(this, delegatedProperties[7]);
    }

    public final boolean getShowInstructions()
    {
        return (Boolean) showInstructions.getValue(this, delegatedProperties[6]);
    }

    public final boolean getShowLegalMoves()
    {
        return (Boolean) showLegalMoves.getValue(this, delegatedProperties[11]);
    }

    public final boolean isBrowserDisplayed()
    {
        return (Boolean) browserDisplayed.getValue(this, delegatedProperties[0]);
    }

    public final boolean isSoundEnabled()
    {
        return (Boolean) soundEnabled.getValue(this, delegatedProperties[4]);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public final String getPreferenceString(int resId)
    {
        // The constructor uses this to turn resource ids into keys, so context has to be assigned
        // before the delegates are built, as the constructor's order does.
        return context.getString(resId);
    }

    public final void setBrowserDisplayed(boolean displayed)
    {
        // Writes through the delegate on the "browser_displayed" key, slot 0.
        browserDisplayed.setValue(this, delegatedProperties[0], displayed);
    }

    public final void setFirstSamplesTried(boolean tried)
    {
        firstSamplesTried.setValue(this, delegatedProperties[3], tried);
    }

    public final void setSelectedProgressPacks(List<Integer> packs)
    {
        // Stores the pack ids under "PH_progress_selected", slot 2.
        selectedProgressPacks.setValue(this, delegatedProperties[2], packs);
    }
}
