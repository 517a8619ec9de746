/*
 * Runs the daily problems for one level inside the shared game screen. onCreate reads the level
 * from the "dg_l" argument and asks DailyProblemCache for that day's ids. createProblemList later
 * hands those ids and the "dg_k" start index to a ProblemNavigator over the app's problem table,
 * so onCreate has to run first. Solved results are also logged as events, and the bookmark menu
 * item is removed.
 */
package app.browser;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import kotlin.Unit;

import app.ads.AppHolder;
import app.daily.settings.DailyProblemCache;
import app.gdpr.EventLogger;
import app.game.ProblemGame;
import app.navigation.Navigator;
import app.navigation.ProblemNavigator;
import app.prefs.list.FragmentArgs;
import app.problems.storage.ProblemTable;

import java.util.Objects;

import net.zalneza.android.chess_problems.R;

/**
 * Plays the problem ids chosen for one daily level. The level and the start index arrive as fragment
 * arguments.
 */
public final class DailyProblemsFragment extends GameFragment
{
    public static final Companion Companion = new Companion();

    /**
     * Ids of today's problems for this level, set in onCreate; while still null, createProblemList
     * throws.
     */
    public int[] problemIds;
    /**
     * -1 marks the level as not yet read; getDailyLevel fills it from the arguments on first use
     * and returns the cached value after that.
     */
    public int level = -1;


    @Override
    public String getGameTitle()
    {
        int groupNameId;
        // Levels 1 to 3 have their own group name. Any other level, such as 4, which
        // DailyProblemCache also accepts, leaves the name part of the title empty.
        switch (getDailyLevel())
        {
            case 1:
                groupNameId = R.string.product_daily_1;
                break;
            case 2:
                groupNameId = R.string.product_daily_2;
                break;
            case 3:
                groupNameId = R.string.product_daily_3;
                break;
            default:
                groupNameId = 0;
                break;
        }
        return getString(R.string.daily_problems_title,
            groupNameId > 0 ? getString(groupNameId) : "");
    }

    @Override
    public Navigator<ProblemGame> createProblemList()
    {
        return new ProblemNavigator<ProblemGame>((ProblemTable) AppHolder.getInstance().getItems(),
            Objects.requireNonNull(problemIds), requireArguments().getInt("dg_k"));
    }

    @Override
    public void recordResult(int result)
    {
        super.recordResult(result);

        // Only positive results count as solved and are logged. The problem id is prefixed with
        // the level, so level 2 and game id 57 give "2-57".
        if (result > 0)
        {
            EventLogger.instance.logEventWith("daily_puzzle_solved", bundle ->
            {
                bundle.putString("level", String.valueOf(getDailyLevel()));
                bundle.putString("problem_id", getDailyLevel() + "-" + GameFragment.Companion.getCurrentGame().getId());
                return Unit.INSTANCE;
            });
        }
    }

    public final int getDailyLevel()
    {
        if (level < 0)
            level = requireArguments().getInt("dg_l");
        return level;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Loaded here so that createProblemList, which requires the ids, finds them already set.
        problemIds = new DailyProblemCache(requireContext()).loadProblemIds(getDailyLevel());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Daily problems can't be bookmarked from this screen.
        menu.removeItem(R.id.menu_toggle_bookmark);
    }

    @Override
    public int getProblemId()
    {
        // The group is the pack whose key is "daily_" plus the level. With no match this throws
        // NullPointerException.
        return AppHolder.getInstance().getCatalog().findByKey("daily_" + getDailyLevel()).getId();
    }


    public static final class Companion
    {
        public Companion() {}

        public final DailyProblemsFragment newInstance(int level, int startIndex)
        {
            // "dg_l" holds the daily level and "dg_k" the start index passed to the navigator.
            return FragmentArgs.withArguments(new DailyProblemsFragment(), bundle ->
            {
                bundle.putInt("dg_l", level);
                bundle.putInt("dg_k", startIndex);
                return Unit.INSTANCE;
            });
        }
    }
}
