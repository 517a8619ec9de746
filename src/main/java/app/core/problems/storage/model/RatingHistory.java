/*
 * Wraps the list it is given without copying it and reads figures from it: the entry count and the
 * lowest and highest rating.
 */
package app.core.problems.storage.model;

import java.util.List;

/**
 * The rating after each rated problem, in date order.
 */
public final class RatingHistory {
    public final List<RatingEntry> entries;

    public RatingHistory(List<RatingEntry> entries) {
        this.entries = entries;
    }

    public List<RatingEntry> getEntries() {
        return entries;
    }

    public int entryCount() {
        return entries.size();
    }

    /**
     * 0 with no entries.
     */
    public float getMinRating() {
        // Float.MAX_VALUE as the start lets any rating lower it: e.g. 1200 and 1150 give 1150.
        float min = entries.isEmpty() ? 0f : Float.MAX_VALUE;
        for (RatingEntry entry : entries) {
            min = Math.min(min, entry.getRating());
        }
        return min;
    }

    public float getMaxRating() {
        // Starts at 0, so the result is never below 0: with no entries, or only negative ratings,
        // it is 0.
        float max = 0f;
        for (RatingEntry entry : entries) {
            max = Math.max(max, entry.getRating());
        }
        return max;
    }

    /**
     * A mutable pair whose date and rating are set through the setters after it is built.
     */
    public static final class RatingEntry {
        public long date;
        public float rating;

        public long getDate() {
            return date;
        }

        public void setDate(long date) {
            this.date = date;
        }

        public float getRating() {
            return rating;
        }

        public void setRating(float rating) {
            this.rating = rating;
        }
    }
}
