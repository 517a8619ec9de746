/*
 * Runs the rated progress mode: a ProgressNavigator picks problems from the chosen packs using the
 * player's Elo rating, and the first result on each problem moves that rating. onCreate reads the
 * pack ids from "pg_m" and builds the EloLevel from the stored stats before createProblemList
 * needs both, and onViewCreated binds the rating and solved-count views. resultState ties the
 * methods together: onProblemLoaded resets it to -2, recordResult sets it once per problem, and
 * onNextClicked and confirmQuit ask for confirmation while it is still -2. It is kept across
 * recreation under the "pg_a" saved-state key.
 */
package app.browser;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.math.MathKt;

import app.ads.AppHolder;
import app.gdpr.EventLogger;
import app.game.ProblemGame;
import app.navigation.Navigator;
import app.navigation.ProgressNavigator;
import app.prefs.list.FragmentArgs;
import app.problems.storage.RatingDatabase.RatingRecord;
import app.core.problems.storage.model.SolveStats;

import java.util.Date;
import java.util.Objects;

import net.zalneza.android.chess_problems.R;
import net.zalneza.android.chess_problems.views.AnimatedNumberView;
import net.zalneza.problemappslib.EloLevel;

public final class ProgressFragment extends GameFragment
{
    public static final Companion Companion = new Companion();

    public AnimatedNumberView eloView;
    public TextView eloVariationView;
    public TextView solvedView;
    /**
     * Pack ids the navigator draws problems from; set in onCreate.
     */
    public int[] packIds;
    /**
     * Player rating shared by the navigator, the displayed value, getPlayerElo and applyEloChange.
     */
    public EloLevel eloLevel;

    // -2 while the current problem has no result yet
    public int resultState;


    @Override
    public String getGameTitle()
    {
        return getString(R.string.progress_title);
    }

    @Override
    public Navigator<ProblemGame> createProblemList()
    {
        return new ProgressNavigator(AppHolder.getInstance().getSelector(), AppHolder.getInstance().getItems(),
            Objects.requireNonNull(packIds), Objects.requireNonNull(eloLevel));
    }

    @Override
    public void onNextClicked()
    {
        if (resultState == -2)
        {
            // Current problem has no result yet: ask for confirmation
            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_confirm)
                .setMessage(R.string.dialog_progress_skip_warning)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                {
                    navigateTo(true, -1);
                    // The skip event is logged only when the user confirms.
                    EventLogger.instance.logEvent("progress_mode_skipped_problem", null);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        }
        else
            navigateTo(true, -1);
    }

    @Override
    public boolean handleBackPressed()
    {
        // Back is routed to confirmQuit, which decides whether to ask before finishing the
        // activity.
        confirmQuit();
        return false;
    }

    @Override
    public void recordResult(int result)
    {
        // Values of -2 and below are ignored, so the -2 "no result" marker can never be recorded
        // as a result.
        if (result <= -2)
            return;

        GameFragment.Companion.getCurrentGame().setStatus(result);
        // Only the first result for a problem changes the rating and the stats. Later results
        // still set the game status and may schedule the auto skip.
        if (resultState == -2)
        {
            resultState = result;
            // Any positive result scores 1.0, and anything from -1 to 0 scores 0.0.
            double newScorePercent = result <= 0 ? 0.0 : 1.0;

            // Update the user's Elo rating based on the result
            applyEloChange(GameFragment.Companion.getCurrentGame().getElo(), newScorePercent);
            // The selector keeps each problem's results for its choice
            getProblemList().onResult(result);

            // Update solved problems display
            updateSolvedText();
        }

        // With auto skip on, the next problem loads after 830 ms. onProblemLoaded removes any
        // pending message, so a stale one can't skip the newly loaded problem.
        if (getBoardHelper().getAutoSkipProblems())
            getDelayHandler().sendEmptyMessageDelayed(GameFragment.MSG_LOAD_NEXT, 830L);
    }

    /**
     * Moves the rating using the problem's Elo and the score. It then stores a RatingRecord
     * holding the rating before the change, the difference, the problem id, a score of 100 or 0
     * and the current time, and shows the new value and the signed difference.
     */
    public final void applyEloChange(float problemElo, double newScore)
    {
        // Get the user's current Elo rating before updating
        int currentElo = MathKt.roundToInt(eloLevel.getRating());

        // Apply the new Elo rating
        eloLevel.updateRating(problemElo, newScore);

        // Get the user's new Elo rating (after updating)
        int newElo = MathKt.roundToInt(eloLevel.getRating());
        // Both ratings are rounded before subtracting: 1502.6 to 1515.4 becomes 1503 and 1515, and
        // "+12" is shown.
        int eloDiff = newElo - currentElo;

        // Save the result to the database
        RatingRecord rating = new RatingRecord(currentElo, eloDiff,
            GameFragment.Companion.getCurrentGame().getId(),
            newScore > 0.0 ? 100 : 0, new Date().getTime());
        AppHolder.getInstance().getRatingDatabase().addRecord(rating);

        // Get the displayed elo change number's color
        int textColorResId = eloDiff >= 0
            ? R.color.text_elo_increased
            : R.color.text_elo_decreased;

        // Apply the current Elo rating and elo change with an animation to the UI elements
        eloView.animateTo(newElo);

        eloVariationView.setTextColor(getResources().getColor(textColorResId));
        // A zero change shows as "+0", because the sign test uses >=.
        eloVariationView.setText((eloDiff >= 0 ? "+" : "") + eloDiff);

        // Animate the fade out of the Elo difference view
        AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        // The difference stays fully visible for 4 seconds, fades over 0.7 seconds, and with
        // fill-after stays hidden until the next animation starts.
        fadeAnimation.setDuration(700L);
        fadeAnimation.setStartOffset(4000L);
        fadeAnimation.setFillAfter(true);
        eloVariationView.startAnimation(fadeAnimation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        packIds = requireArguments().getIntArray("pg_m");
        SolveStats stats = AppHolder.getInstance().getRatingDatabase().getStats();
        // With no history the rating reads -1: a new player starts from the initial rating.
        eloLevel = new EloLevel(stats.getRating() < 0 ? EloLevel.INITIAL_RATING : stats.getRating(), stats.getTotal());
        // Restored from "pg_a", which onSaveInstanceState writes.
        resultState = savedInstanceState != null ? savedInstanceState.getInt("pg_a", -2) : -2;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Bookmarks and settings are unavailable in this mode.
        menu.removeItem(R.id.menu_toggle_bookmark);
        menu.removeItem(R.id.menu_settings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // The toolbar's up button goes through the same confirmation as back.
        if (itemId == android.R.id.home)
        {
            confirmQuit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("pg_a", resultState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        eloView = (AnimatedNumberView) view.findViewById(R.id.elo_view);
        eloVariationView = (TextView) view.findViewById(R.id.txt_elo_variation);
        solvedView = (TextView) view.findViewById(R.id.txt_total_solved);

        // Hide the Retry button
        view.findViewById(R.id.btn_restart).setVisibility(View.GONE);

        // Show the current Elo rating
        eloView.setValue((float) eloLevel.getRating());

        // Show the current Progress status
        updateSolvedText();
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public final void confirmQuit()
    {
        // Asks only when the current problem has no result and at least one move can be undone.
        // Confirming sets the game status to -1 before finishing the activity.
        if (resultState == -2 && GameFragment.Companion.getCurrentGame().canUndo())
        {
            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_confirm)
                .setMessage(R.string.dialog_progress_quit_warning)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                {
                    GameFragment.Companion.getCurrentGame().setStatus(-1);
                    requireActivity().finish();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        }
        else
            requireActivity().finish();
    }

    public final void updateSolvedText()
    {
        // solvedView is null until onViewCreated binds it, so any call made before that is
        // skipped.
        if (solvedView != null)
        {
            SolveStats solveStats = AppHolder.getInstance().getRatingDatabase().getStats();
            // Shown as solved over total, such as "42 / 60", read fresh from the rating database
            // on every call.
            solvedView.setText(solveStats.getSolved() + " / " + solveStats.getTotal());
        }
    }

    public boolean isResultKnown()
    {
        return resultState > -2;
    }

    @Override
    public void onProblemLoaded(boolean failed, int hintUsed)
    {
        super.onProblemLoaded(failed, hintUsed);

        // A new problem starts with no result, and any auto skip still pending from the previous
        // problem is cancelled.
        resultState = -2;
        getDelayHandler().removeMessages(GameFragment.MSG_LOAD_NEXT);
        updateGoalTitle();
        refreshAll();
    }

    @Override
    public int getPlayerElo()
    {
        // Rounded to the nearest whole number, so 1499.5 gives 1500.
        return MathKt.roundToInt(eloLevel.getRating());
    }

    @Override
    public boolean showInstructions()
    {
        return true;
    }


    public static final class Companion
    {
        public Companion() {}

        public final ProgressFragment newInstance(int[] packIds)
        {
            return FragmentArgs.withArguments(new ProgressFragment(), bundle ->
            {
                bundle.putIntArray("pg_m", packIds);
                return Unit.INSTANCE;
            });
        }
    }
}
