/*
 * Keeps an Elo-style rating with its game count, moves the rating after each result and carries
 * both values through a Parcel. updateRating caps the rating gap counted for an upset, scales the
 * change by kFactor times the miss from expectedScore, and keeps the rating at 0 or above.
 */
package net.zalneza.android.chess_problems.data;

import android.os.Parcel;
import android.os.Parcelable;

public class EloLevel implements Parcelable {

	private static final String TAG = EloLevel.class.getSimpleName();

	private double rating;
	private int gameCount;

	public EloLevel(double rating, int gameCount) {
		this.rating = rating;
		this.gameCount = gameCount;
	}

	public double getRating() {
		return rating;
	}

	/**
	 * @param otherScore the score of the other player
	 * @param score 1 if this result was a win, 0.5 if draw, 0 if loss
	 */
	public void updateRating(double otherScore, double score) {
		// A loss to a player more than 350 below, or a win over one more than 350 above, counts as
		// if the gap were exactly 350.
		if (score == 0 && rating - otherScore > 350) {
			otherScore = rating - 350;
		} else if (score == 1.0 && rating - otherScore < -350) {
			otherScore = rating + 350;
		}
		rating = Math.max(0, rating + kFactor() * (score - expectedScore(otherScore)));
		gameCount++;
	}

	public double expectedScore(double otherScore) {
		// Equal ratings give 0.5; being 400 points higher gives 1 / (1 + 0.1), about 0.909.
		return 1.0 / (1.0 + Math.pow(10, -(rating - otherScore) / 400.0));
	}

	private double kFactor() {
		if (rating < 2300) {
			// K falls from 97.7 at zero games to its floor of 22 at about 54 games; from 2300 up
			// it is a flat 20.
			return Math.max(22, -18.96 * Math.log(gameCount + 1) + 97.7);
		} else {
			return 20;
		}
	}


	// Implement Parcelable:
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor below, which reads rating and then
		// gameCount.
		dest.writeDouble(rating);
		dest.writeInt(gameCount);
	}

	public static final Parcelable.Creator CREATOR = new Creator() {
		public EloLevel createFromParcel(Parcel source) {
			return new EloLevel(source);
		}

		public EloLevel[] newArray(int size) {
			return new EloLevel[size];
		}
	};

	EloLevel(Parcel in) {
		this.rating = in.readDouble();
		this.gameCount = in.readInt();
	}
}
