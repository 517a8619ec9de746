/*
 * Supplies each app's settings, storage, product catalog and screens, and builds the shared stores
 * from a Context when it is constructed. Subclasses supply the intents, views, list contents and
 * labels through the abstract methods. Other code reaches the live instance through
 * AppHolder.getInstance(): getPrice, AdPlacementFilter and ProductSelector all do, so
 * AppHolder.setInstance must run before any of them. getPrice combines the billing store with a
 * Product's base and option prices to give what a product costs now.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import app.problems.storage.BookmarkDatabase;
import app.problems.storage.ProblemStore;
import app.problems.storage.ProblemTable;
import app.problems.storage.RatingDatabase;
import app.problems.storage.StorageBackend;
import java.io.File;
import java.util.List;
import net.zalneza.commonlib.helpers.AppListBuilder;

public abstract class AppConfig {

    public final double difficultyScale;
    public final int defaultPrice;
    public final boolean bundleOffered;
    public final boolean rankLineShown;
    public final String storeTitle;
    public final int dailyCellLayout;
    public final int ratePromptIcon;
    public final int aboutIcon;
    public final String nativeAdUnitId;
    public final String appLabel;
    public final ProblemTable<Problem> items;
    public final BookmarkDatabase bookmarkDatabase;
    public final RatingDatabase ratingDatabase;
    public final ProductCatalog catalog;

    /**
     * Called for formatEloLevel with its second argument left out: bit 2 of the mask swaps
     * reference for null, and any non-null trailing argument throws instead of forwarding.
     */
    public static String formatEloLevel$default(AppConfig appConfig, int elo, Integer reference, int mask, Object obj) {
        if (obj == null) {
            if ((mask & 2) != 0) {
                reference = (Integer) null;
            }
            return appConfig.formatEloLevel(elo, reference);
        }
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: formatEloLevel");
    }

    public abstract Intent createLaunchIntent(Context context, int level, int index);

    public abstract Intent createRatedModeIntent(Context context, List<String> keys);

    public abstract Intent createProductIntent(Context context, Product product);

    public abstract Intent createPurchaseIntent(Context context, Product product);

    public abstract Intent createProblemIntent(Context context, String key, int index);

    public abstract Intent createStoreIntent(Context context);

    public abstract View createPreviewView(Context context);

    public abstract void refresh();

    public abstract void resetProgress();

    public abstract void bindItemView(View view, Problem problem);

    public abstract void buildPrimaryList(AppListBuilder appListBuilder);

    public abstract void buildSecondaryList(AppListBuilder appListBuilder);

    public abstract String formatEloLevel(int elo, Integer reference);

    public abstract String getLevelLabel(Context context, int level);

    public abstract String getRankLabel(int rank, int total);

    /**
     * Created from the Context in the constructor, not passed in, so each AppConfig owns its own
     * store, preference wrappers and selector.
     */
    public final ProblemStore billing;
    public final AppPreferences preferences;
    public final ProgressPrefs progressPrefs;
    public final ProductSelector selector;

    /**
     * Two problems a day for each daily level, unless a subclass overrides this.
     */
    public int getDailyProblemCount(int level) {
        return 2;
    }

    public abstract int[] getDailyProblemIds(int level);

    /**
     * The problem table arrives as a ProblemTable<? extends Problem> and is kept through an
     * unchecked cast. ProductSelector later reads its records and its highest id from it.
     */
    public AppConfig(Context context, StorageBackend storageBackend, double difficultyScale, int price, boolean bundleOffered, boolean rankLineShown, String storeTitle, int dailyCellLayout, int ratePromptIcon, int aboutIcon, String nativeAdUnitId, String appLabel, ProblemTable<? extends Problem> items, BookmarkDatabase bookmarkDatabase, RatingDatabase ratingDatabase, ProductCatalog catalog) {
        this.difficultyScale = difficultyScale;
        this.defaultPrice = price;
        this.bundleOffered = bundleOffered;
        this.rankLineShown = rankLineShown;
        this.storeTitle = storeTitle;
        this.dailyCellLayout = dailyCellLayout;
        this.ratePromptIcon = ratePromptIcon;
        this.aboutIcon = aboutIcon;
        this.nativeAdUnitId = nativeAdUnitId;
        this.appLabel = appLabel;
        this.items = (ProblemTable<Problem>) items;
        this.bookmarkDatabase = bookmarkDatabase;
        this.ratingDatabase = ratingDatabase;
        this.catalog = catalog;
        this.billing = new ProblemStore(context, storageBackend);
        this.preferences = new AppPreferences(context);
        // Mode 0 is Context.MODE_PRIVATE, so these preference files are private to the app.
        this.progressPrefs = new ProgressPrefs(context.getSharedPreferences("psh", 0));
        // The selector keeps its pick history in its own preferences and its per-problem counts in
        // a binary file under the app's files directory.
        this.selector = new ProductSelector(context.getSharedPreferences("pmh", 0), new File(context.getFilesDir(), "pmh_perf"));
    }

    public final ProblemStore getBilling() {
        return this.billing;
    }

    public final ProductCatalog getCatalog() {
        return this.catalog;
    }

    public final boolean isBundleOffered() {
        return this.bundleOffered;
    }

    public final boolean isRankLineShown() {
        return this.rankLineShown;
    }

    public final double getDifficultyScale() {
        return this.difficultyScale;
    }

    public final int getAboutIcon() {
        return this.aboutIcon;
    }

    public final String getStoreTitle() {
        return this.storeTitle;
    }

    public final int getRatePromptIcon() {
        return this.ratePromptIcon;
    }

    public final BookmarkDatabase getBookmarkDatabase() {
        return this.bookmarkDatabase;
    }

    public final int getDailyCellLayout() {
        return this.dailyCellLayout;
    }

    public final String getNativeAdUnitId() {
        return this.nativeAdUnitId;
    }

    /**
     * Price comes from three cases in order: a product among the billing store's available
     * problems costs defaultPrice, one with no summary costs its full total, and otherwise the
     * base price plus the first progress options. For example, base 100, options priced 20, 30 and
     * 40, and progress 2 give 100 + 20 + 30 = 150.
     */
    public final int getPrice(Product product) {
        int index = 0;
        // Billing is read through AppHolder.getInstance(), so the result depends on the registered
        // instance rather than on this object's own fields.
        if (AppHolder.getInstance().billing.getAvailableProblems().contains(product)) {
            return this.defaultPrice;
        }
        ProblemStore.ProblemSummary buildSummary = AppHolder.getInstance().billing.buildSummary(product);
        // With no summary the product counts as untouched, so the base price and every option are
        // charged.
        if (buildSummary == null) {
            return product.getTotalPrice();
        }
        int basePrice = product.getBasePrice();
        int progress = buildSummary.getProgress();
        // add the price of each option already reached
        if (progress > 0) {
            // The loop indexes the options array directly, so a positive progress needs a non-null
            // options array with at least progress entries.
            do {
                int next = index + 1;
                Product.ProductOption[] options = product.getOptions();
                basePrice += options[index].getPrice();
                index = next;
            } while (index < progress);
        }
        return basePrice;
    }

    public final String getAppLabel() {
        return this.appLabel;
    }

    /**
     * The key of the bundle of every pack (the constructor's appLabel); owning it unlocks them all.
     */
    public final String getBundleKey() {
        return this.appLabel;
    }

    public final ProblemTable<Problem> getItems() {
        return this.items;
    }

    public final AppPreferences getPreferences() {
        return this.preferences;
    }

    public final ProductSelector getSelector() {
        return this.selector;
    }

    public final RatingDatabase getRatingDatabase() {
        return this.ratingDatabase;
    }

    public final ProgressPrefs getProgressPrefs() {
        return this.progressPrefs;
    }
}
