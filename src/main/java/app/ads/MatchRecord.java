package app.ads;

/**
 * One problem of a TC row: ProductSelector uses its id as the slot index and compares its rating
 * with the player's in getEloWeight.
 */
public final class MatchRecord {
    public int problemId;
    public int rating;

    public final int getRating() {
        return this.rating;
    }

    public final int getProblemId() {
        return this.problemId;
    }

    public final void setRating(int rating) {
        this.rating = rating;
    }

    public final void setProblemId(int problemId) {
        this.problemId = problemId;
    }
}
