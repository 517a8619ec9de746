/*
 * Abstracts the per-sku solve store behind ProblemStore: solved flags, results, tags, aggregate
 * stats and a full wipe.
 */
package app.problems.storage;

import app.core.problems.storage.model.SolveStats;

import java.util.List;

public interface StorageBackend {
    boolean[] getSolvedFlags(String sku, int size);

    void saveResult(String sku, int totalProblems, boolean solved);

    List<String> getTags();

    void removeTag(String tag);

    void replaceTags(List<String> tags);

    SolveStats getStats();

    void clearAll();
}
