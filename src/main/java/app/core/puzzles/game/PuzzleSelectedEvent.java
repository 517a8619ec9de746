/*
 * Carries one int that is fixed when the event is built, so every listener reads the same index.
 */
package app.core.puzzles.game;

/**
 * Posted by the pack browser when the user picks an unlocked problem; index is its 0-based
 * position in the pack.
 */
public final class PuzzleSelectedEvent {
    public final int index;

    public PuzzleSelectedEvent(int index) {
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }
}
