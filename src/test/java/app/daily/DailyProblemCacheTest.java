/*
 * Checks DailyProblemCache.loadProblemIds against the bundled problems, under a clock that
 * ShadowSystemClock moves. Each level gets as many ids as AppHolder's daily count, each inside
 * that level's Elo band. A cache made 23 hours later returns the same ids, and one made an hour
 * after that, past the UTC day boundary, returns others. A new cache object is made for every
 * call, so the ids cannot come from an object kept in memory. The levels share one loop, so the
 * clock moves 24 hours on per level.
 */
package app.daily;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.ads.AppHolder;
import app.daily.settings.DailyProblemCache;
import app.game.ProblemGame;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/** Today's problems per daily level: fixed for the whole UTC day, others the next day. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.daily.settings")
public class DailyProblemCacheTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * These are inclusive Elo bounds for levels 1 to 4, indexed by level - 1.
     */
    private static final int[][] BANDS = {{1250, 1399}, {1400, 1599}, {1600, 1999}, {2000, 3000}};

    @Test
    public void sameIdsAllDayOtherIdsTheNextDay() {
        // Start one minute into a UTC day.
        ShadowSystemClock.advanceBy(Duration.ofMillis(DAY - ShadowSystem.currentTimeMillis() % DAY + 60_000L));
        for (int level = 1; level <= 4; level++) {
            int[] morning = new DailyProblemCache(RuntimeEnvironment.getApplication()).loadProblemIds(level);
            assertEquals(AppHolder.getInstance().getDailyProblemCount(level), morning.length);
            for (int id : morning) {
                ProblemGame problem = (ProblemGame) AppHolder.getInstance().getItems().findById(id);
                assertTrue(problem.getElo() >= BANDS[level - 1][0] && problem.getElo() <= BANDS[level - 1][1]);
                // The sample pack (6160) is never a daily problem.
                assertNotEquals(6160, problem.getPackId());
            }
            // Only the first two ids are compared, which also needs a daily count of at least 2.
            assertNotEquals(morning[0], morning[1]);

            // 23 hours on is still within the day that began one minute ago.
            ShadowSystemClock.advanceBy(Duration.ofHours(23));
            assertArrayEquals(morning, new DailyProblemCache(RuntimeEnvironment.getApplication()).loadProblemIds(level));

            // One more hour is the first minute of the next day.
            ShadowSystemClock.advanceBy(Duration.ofHours(1));
            int[] nextDay = new DailyProblemCache(RuntimeEnvironment.getApplication()).loadProblemIds(level);
            assertFalse(java.util.Arrays.equals(morning, nextDay));
        }
    }
}
