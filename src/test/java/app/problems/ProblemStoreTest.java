/*
 * Checks how owning packs changes two lists: the packs shown to the user and the packs still
 * offered for sale. Ownership is set by writing SKU keys into the shared preferences file that
 * billing reads. The steps build on each other because those writes last for the rest of the test:
 * first nothing is owned, then one paid pack, then the all-packs bundle. In each step a pack is in
 * exactly one of the two lists.
 */
package app.problems;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import app.ads.AppHolder;
import app.ads.Product;
import app.ads.ProductCatalog;
import app.problems.storage.ProblemStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which packs the user sees (owned and samples) and which are still for sale. */
@RunWith(RobolectricTestRunner.class)
public class ProblemStoreTest {

    @Test
    public void visibleAndAvailablePacksFollowOwnership() {
        // The store works out both lists from what billing reports as owned, so it sees the
        // preference writes below without being rebuilt.
        ProblemStore store = AppHolder.getInstance().getBilling();
        ProductCatalog catalog = AppHolder.getInstance().getCatalog();
        Product sample = catalog.findByKey("sample_mates");
        Product first = catalog.findByKey("first_mates");
        Product deep = catalog.findByKey("deep_mates");
        // The daily levels' packs count as samples.
        Product[] daily = {catalog.findByKey("daily_1"), catalog.findByKey("daily_2"), catalog.findByKey("daily_3")};
        // The billing stand-in's store of owned SKUs: the test sets what a purchase would.
        SharedPreferences owned = RuntimeEnvironment.getApplication().getSharedPreferences("_gppm", 0);

        // Nothing bought: the samples are shown, both paid packs are for sale.
        assertEquals(asList(sample, daily[0], daily[1], daily[2]), store.getVisibleProblems());
        // Only the paid packs are offered, in catalog order. Samples and daily packs never appear
        // here.
        assertEquals(asList(first, deep), store.getAvailableProblems());

        owned.edit().putInt("first_mates", 1).commit();
        // An owned pack moves into the visible list. It is placed after the sample and before the
        // daily packs, so catalog order is kept and the daily packs stay at the end.
        assertEquals(asList(sample, first, daily[0], daily[1], daily[2]), store.getVisibleProblems());
        assertEquals(asList(deep), store.getAvailableProblems());

        // The bundle of every pack shows them all and leaves nothing for sale.
        owned.edit().putInt(AppHolder.getInstance().getBundleKey(), 1).commit();
        // first_mates is still owned from the step above. The bundle key alone would also unlock
        // deep_mates.
        assertEquals(asList(sample, first, deep, daily[0], daily[1], daily[2]), store.getVisibleProblems());
        assertTrue(store.getAvailableProblems().isEmpty());
    }
}
