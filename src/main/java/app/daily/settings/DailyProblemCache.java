/*
 * Picks the daily problems for a level. loadProblemIds reads the level's id list from the private
 * "db_cache" preferences under a key that includes the app version code. On a miss it queries the
 * problem items for that level's Elo range and caches the result. It then shuffles the list with a
 * fixed seed and takes a window of count ids whose start moves with the day number, so for an
 * unchanged cached list every call on the same day returns the same ids.
 */
package app.daily.settings;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.collections.CollectionsKt;

import app.ads.AppHolder;
import app.prefs.list.IntListPrefs;
import app.util.AppStoreHelper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public final class DailyProblemCache
{
    public final Context context;
    public final SharedPreferences preferences;
    /**
     * Version code, fetched on the first key build; -1 means it has not been fetched yet.
     */
    public int appVersion;

    public DailyProblemCache(Context context)
    {
        this.context = context;
        preferences = context.getSharedPreferences("db_cache", Context.MODE_PRIVATE);
        appVersion = -1;
    }

    public final String buildCacheKey(int level)
    {
        if (appVersion < 0)
            appVersion = AppStoreHelper.INSTANCE.getVersionCode(context);
        // Version 57 and level 2 give "cc_daily57_2", so a new version code misses the old entries
        // and rebuilds its lists.
        return String.format(Locale.US, "cc_daily%d_%d", appVersion, level);
    }

    public final int[] loadProblemIds(int level)
    {
        long time = System.currentTimeMillis() / 1000;
        // Whole days since the Unix epoch in UTC, so the daily set changes at midnight UTC.
        int day = (int) (time / 60 / 60 / 24);

        String key = buildCacheKey(level);
        List<Integer> problemIds = CollectionsKt.toMutableList(IntListPrefs.getIntList(preferences, key));
        if (problemIds.isEmpty())
        {
            // Problems are not available yet: fetch from DB and cache them
            int minElo;
            int maxElo;
            switch (level)
            {
                case 1:
                    minElo = 1250;
                    maxElo = 1399;
                    break;
                case 2:
                    minElo = 1400;
                    maxElo = 1599;
                    break;
                case 3:
                    minElo = 1600;
                    maxElo = 1999;
                    break;
                case 4:
                    minElo = 2000;
                    maxElo = 3000;
                    break;
                default:
                    throw new RuntimeException("Invalid Daily problem level");
            }
            problemIds = AppHolder.getInstance().getItems().listIdsExcluding(minElo, maxElo, new int[]{6160});
            IntListPrefs.putIntList(preferences.edit(), key, problemIds).apply();
        }

        // Get 'count' problems starting from a pseudo-random position of the cached problems' list
        // (the shuffle operation is always consistent thanks to using the same seed value)
        Collections.shuffle(problemIds, new Random(1337L));
        int size = problemIds.size();
        int count = AppHolder.getInstance().getDailyProblemCount(level);
        // With day 20000, count 5 and size 300: 100000 % 300 = 100, so shuffled ids 100 to 104 are
        // returned. A window that would run past the end restarts at 0.
        int startIndex = day * count % size;
        if (startIndex + count - 1 >= size)
            startIndex = 0;

        int[] result = new int[count];
        for (int i = 0; i < count; i++)
            result[i] = problemIds.get(startIndex + i);
        return result;
    }
}
