/*
 * Holds one int, set in the constructor and only read afterwards, so every listener sees the index
 * as posted.
 */
package app.core.puzzles.game;

/**
 * Posted by the game screen after it moved to another problem; index is the navigator's 0-based
 * position.
 */
public final class PositionSelectedEvent {
    public final int index;

    public PositionSelectedEvent(int index) {
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }
}
