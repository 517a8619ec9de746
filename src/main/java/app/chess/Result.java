/*
 * Lists the possible outcomes of a game and prints each as its PGN result token.
 */
package app.chess;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum Result {
    WHITE,
    BLACK,
    DRAW,
    UNKNOWN;

    public static final Companion companion;

    @Override
    public String toString() {
        String text;
        switch (this) {
            case WHITE:
                text = "1-0";
                break;
            case BLACK:
                text = "0-1";
                break;
            case DRAW:
                text = "1/2-1/2";
                break;
            // UNKNOWN, like any case not listed above, falls through to "*", the PGN mark for an
            // unfinished or unknown game.
            default:
                text = "*";
        }

        return text;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        companion = new Companion((DefaultConstructorMarker) null);
    }

    public static final Result[] all() {
        // Builds a new array on each call, in declaration order, so callers may change it freely.
        return new Result[]{WHITE, BLACK, DRAW, UNKNOWN};
    }
}
