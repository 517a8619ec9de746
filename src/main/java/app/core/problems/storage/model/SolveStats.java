/*
 * A plain holder with public fields and matching getters and setters; PrefsStorageBackend.getStats
 * hands out the one the rating database returns.
 */
package app.core.problems.storage.model;

/**
 * The rated-mode figures: the current rating (-1 before any rated problem) and how many problems
 * were played and solved.
 */
public final class SolveStats {
    public float rating;
    public int solved;
    public int total;

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public int getSolved() {
        return solved;
    }

    public void setSolved(int solved) {
        this.solved = solved;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
