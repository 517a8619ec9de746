/*
 * Gathers problem progress and purchase state from three sources: the StorageBackend for solved
 * flags, tags and stats, the rating database held by AppHolder for rating history, and ownership
 * checks by the ads helper against the catalog. Most list methods walk the catalog's product list
 * and keep entries by whether they are samples or owned. When isLocked is true, several of these
 * methods return a fixed result instead. buildSummary relies on countSolvedPrefix to pick the next
 * option to show.
 */
package app.problems.storage;

import android.content.Context;

import app.main.AppBase;
import app.ads.AppHolder;
import app.ads.Product;
import app.core.problems.storage.model.RatingHistory;
import app.core.problems.storage.model.SolveStats;

import kotlin.collections.ArraysKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ProblemStore {
    public final StorageBackend backend;

    public final boolean[] getSolvedFlags(String key, int problemCount) {
        // A negative problemCount means no count was given, so the count comes from the catalog
        // entry found by key.
        int totalProblems = problemCount < 0 ? AppHolder.getInstance().getCatalog().findByKey(key).getTotalPrice() : problemCount;
        // The backend receives the resolved count as the size of the flag array.
        return this.backend.getSolvedFlags(key, totalProblems);
    }

    public final void saveResult(String key, int problemIndex, boolean solved) {
        this.backend.saveResult(key, problemIndex, solved);
    }

    public final SolveStats getStats() {
        return this.backend.getStats();
    }

    public final RatingHistory getHistory(long startDate, long endDate) {
        // Both bounds are inclusive, and the records come back in ascending date order with a
        // leading entry for the starting rating.
        return new RatingHistory(AppHolder.getInstance().getRatingDatabase().getRecordsBetween(startDate, endDate));
    }

    public final void recordHistory(RatingDatabase.RatingRecord entry) {
        AppHolder.getInstance().getRatingDatabase().addRecord(entry);
    }

    public final List<String> getTags() {
        return this.backend.getTags();
    }

    public final void removeTag(String tag) {
        this.backend.removeTag(tag);
    }

    public final void replaceTags(List<String> tags) {
        this.backend.replaceTags(tags);
    }

    public final void reset() {
        // The backend is cleared first, so if clearAll throws, the rating history is left
        // untouched.
        this.backend.clearAll();
        AppHolder.getInstance().getRatingDatabase().clearHistory();
    }

    public final boolean isLocked() {
        // True when the bundle key is owned; the methods below then treat every product or option
        // as already owned.
        return AppBase.Companion.getAdsHelper().isOwned(AppHolder.getInstance().getBundleKey());
    }

    public final int countSolvedPrefix(Product problem) {
        Product.ProductOption[] options = problem.getOptions();
        // Null options count as zero progress.
        if (options == null) {
            return 0;
        } else {
            if (this.isLocked()) {
                // When the bundle key is owned, every option counts as done.
                return problem.getOptions().length;
            } else {
                int count = 0;
                Product.ProductOption[] allOptions = problem.getOptions();
                int length = allOptions.length;

                // Counts the leading options that are already purchased.
                for(int i = 0; i < length; ++i) {
                    Product.ProductOption opt = allOptions[i];
                    if (!AppBase.Companion.getAdsHelper().isOwned(opt.getName())) {
                        // Owned, owned, unowned, owned stops here at the third option and returns
                        // 2.
                        break;
                    }

                    ++count;
                }

                return count;
            }
        }
    }

    public final ArrayList<ProblemSummary> getProblemSummaries() {
        ArrayList<ProblemSummary> summaries = new ArrayList<>();
        Iterator<Product> iterator = AppHolder.getInstance().getCatalog().getProductList().iterator();

        while(iterator.hasNext()) {
            Product it = iterator.next();
            ProblemStore.ProblemSummary summary = this.buildSummary(it);
            // Products without options give null and are left out.
            if (summary != null) {
                summaries.add(summary);
            }
        }

        return summaries;
    }

    public final List<Product> getVisibleProblems() {
        Iterable<Product> products = AppHolder.getInstance().getCatalog().getProductList();
        List<Product> visible = new ArrayList<>();
        Iterator<Product> iterator = products.iterator();

        while(iterator.hasNext()) {
            Product p = iterator.next();
            boolean keep;
            // A product is kept when the bundle is owned, when it is a sample, or when its own key
            // is owned.
            if (!this.isLocked() && !p.isSample() && !AppBase.Companion.getAdsHelper().isOwned(p.getKey())) {
                keep = false;
            } else {
                keep = true;
            }

            if (keep) {
                visible.add(p);
            }
        }

        return visible;
    }

    public final ProblemStore.ProblemSummary buildSummary(Product problem) {
        if (!problem.hasOptions()) {
            return null;
        } else {
            // With three options of which the first two are owned, progress is 2 and total is 3,
            // and index and title come from the third option.
            int progress = this.countSolvedPrefix(problem);
            ProblemStore.ProblemSummary summary = new ProblemStore.ProblemSummary();
            summary.setProblem(problem);
            summary.setProgress(progress);
            summary.setTotal(problem.getOptions().length);
            Product.ProductOption next;
            if (progress < summary.getTotal()) {
                // progress is below total here, so this index is in range.
                next = problem.getOptions()[progress];
                summary.setIndex(next.getNumber());
                summary.setTitle(next.getName());
            } else {
                // When all options are owned, or the bundle is owned, index points at the last
                // option and title stays null.
                next = ArraysKt.last(problem.getOptions());
                summary.setIndex(next.getNumber());
            }

            return summary;
        }
    }

    public final List<Product> getAvailableProblems() {
        if (this.isLocked()) {
            // With the bundle owned, the result is always an empty list.
            return new ArrayList<>();
        } else {
            Iterable<Product> products = AppHolder.getInstance().getCatalog().getProductList();
            List<Product> available = new ArrayList<>();
            Iterator<Product> iterator = products.iterator();

            while(iterator.hasNext()) {
                Product p = iterator.next();
                boolean excluded;
                // Keeps only products that are neither samples nor owned, which is the complement
                // of getVisibleProblems when the bundle is not owned.
                if (!p.isSample() && !AppBase.Companion.getAdsHelper().isOwned(p.getKey())) {
                    excluded = false;
                } else {
                    excluded = true;
                }

                if (!excluded) {
                    available.add(p);
                }
            }

            return available;
        }
    }

    public final List<Product.ProductOption> getFilteredSummaries() {
        if (this.isLocked()) {
            return new ArrayList<>();
        } else {
            Iterable<Product.ProductOption> options = AppHolder.getInstance().getCatalog().getAllOptions();
            List<Product.ProductOption> filtered = new ArrayList<>();
            Iterator<Product.ProductOption> iterator = options.iterator();

            while(iterator.hasNext()) {
                Product.ProductOption po = iterator.next();
                // Keeps options whose name is not owned; options are checked by name, while
                // products are checked by key.
                if (!AppBase.Companion.getAdsHelper().isOwned(po.getName())) {
                    filtered.add(po);
                }
            }

            return filtered;
        }
    }

    public ProblemStore(Context context, StorageBackend backend) {
        this.backend = backend;
    }

    /**
     * Mutable holder filled by buildSummary; title is null when progress has reached total.
     */
    public static final class ProblemSummary {
        public int progress;
        public Product problem;
        public String title;
        public int total;
        public int index;

        public final int getProgress() {
            return this.progress;
        }

        public final void setProgress(int progress) {
            this.progress = progress;
        }

        public final Product getProblem() {
            return this.problem;
        }

        public final void setProblem(Product problem) {
            this.problem = problem;
        }

        public final String getTitle() {
            return this.title;
        }

        public final void setTitle(String title) {
            this.title = title;
        }

        public final int getTotal() {
            return this.total;
        }

        public final void setTotal(int total) {
            this.total = total;
        }

        public final int getIndex() {
            return this.index;
        }

        public final void setIndex(int index) {
            this.index = index;
        }
    }
}
