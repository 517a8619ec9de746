/*
 * Checks the Elo update for rated mode: the rating difference counted is capped at 350 points, a
 * new player at equal ratings gains half of K, and K depends on games played and rating. after()
 * builds a fresh level with 0 games, so every call uses the same new-player K. With K = 97.7, a
 * win 350 points up is expected with probability 1 / (1 + 10^(350/400)) ≈ 0.1177, so the gain is
 * 97.7 × 0.8823 ≈ 86.2, which gives 1586.2.
 */
package net.zalneza.problemappslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rating update of rated mode. */
public class EloLevelTest {

    /**
     * The rating after one result (score 1 for solved, 0 for failed) against a problem of the
     * given rating, starting from 0 games played.
     */
    private static double after(double rating, double problem, double score) {
        EloLevel level = new EloLevel(rating, 0);
        level.updateRating(problem, score);
        return level.getRating();
    }

    @Test
    public void anUnexpectedResultCountsAtMost350PointsOfDifference() {
        // a win over a problem 800 above gains what a win 350 above gains
        assertEquals(after(1500, 1850, 1), after(1500, 2300, 1), 1e-9);
        assertEquals(1586.2, after(1500, 2300, 1), 0.1);
        // a loss to a problem 800 below loses what a loss 350 below loses
        assertEquals(after(1500, 1150, 0), after(1500, 700, 0), 1e-9);
        // an expected result keeps the whole difference
        assertTrue(after(1500, 700, 1) < after(1500, 1150, 1));
        assertTrue(after(1500, 2300, 0) > after(1500, 1850, 0));
    }

    @Test
    public void theStepShrinksWithGamesPlayed() {
        EloLevel level = new EloLevel(EloLevel.INITIAL_RATING, 0);
        level.updateRating(EloLevel.INITIAL_RATING, 1);
        // half of K = 97.7 for a new player at equal ratings
        assertEquals(EloLevel.INITIAL_RATING + 48.85, level.getRating(), 1e-9);
        assertEquals(1, level.getGamesPlayed());
        // The expected K values are fixed here: 22 after 54 games at 1500, and 20 for a new player
        // at 2300.
        assertEquals(22, new EloLevel(1500, 54).getKFactor(), 1e-9);
        assertEquals(20, new EloLevel(2300, 0).getKFactor(), 1e-9);
    }
}
