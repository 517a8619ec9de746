package net.zalneza.problemappslib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Elo rating.
 *
 * Note that this is not used as a real maximum likelihood rating. It uses a simple K factor to
 * make updates.
 */
public final class EloLevel implements Parcelable {

    /**
     * The rating a player starts from before any rated result: the middle of the problems' ratings
     * (1200 to 2400) and of the middle daily level (1400 to 1599).
     */
    public static final double INITIAL_RATING = 1500;

    public double rating;
    public int gamesPlayed;

    public EloLevel(double initialRating, int gamesPlayed) {
        this.rating = initialRating;
        this.gamesPlayed = gamesPlayed;
    }

    public void updateRating(double otherRating, double score) {
        // Limit the rating difference to 350 points when the result matches the expected outcome
        if (score == 0 && rating - otherRating > 350) {
            otherRating = rating - 350;
        } else if (score == 1 && rating - otherRating < -350) {
            otherRating = rating + 350;
        }
        // The rating never drops below 0.
        rating = Math.max(0, rating + getKFactor() * (score - getExpectedScore(otherRating)));
        ++gamesPlayed;
    }

    public double getRating() {
        return rating;
    }

    public int getGamesPlayed() {
        return gamesPlayed;
    }

    public double getKFactor() {
        // Under 2300, K starts at 97.7 after 0 games and falls with ln(games+1), reaching the
        // floor of 22 from 54 games on. At 2300 or above, K is fixed at 20.
        return (rating < 2300) ? Math.max(22, -18.96 * Math.log(gamesPlayed + 1) + 97.7) : 20;
    }

    public double getExpectedScore(double otherRating) {
        // Logistic on a 400-point scale: equal ratings give 0.5, and being 400 ahead gives about
        // 0.91.
        return 1 / (1 + Math.pow(10, -(rating - otherRating) / 400));
    }

    public static final ParcelableCreator CREATOR = new ParcelableCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the read order in EloLevel(Parcel).
        parcel.writeDouble(rating);
        parcel.writeInt(gamesPlayed);
    }

    public EloLevel(Parcel parcel) {
        rating = parcel.readDouble();
        gamesPlayed = parcel.readInt();
    }

    public static final class ParcelableCreator implements Creator<EloLevel> {
        public ParcelableCreator() {
        }

        @Override
        public EloLevel createFromParcel(Parcel in) {
            return new EloLevel(in);
        }

        @Override
        public EloLevel[] newArray(int size) {
            return new EloLevel[size];
        }
    }
}
