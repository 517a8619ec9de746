package app.ads;

/**
 * ProductSelector uses wins as the slot index and losses as the rating passed to getEloWeight.
 */
public final class MatchRecord {
    public int wins;
    public int losses;

    public final int getLosses() {
        return this.losses;
    }

    public final int getWins() {
        return this.wins;
    }

    public final void setLosses(int losses) {
        this.losses = losses;
    }

    public final void setWins(int wins) {
        this.wins = wins;
    }
}
