package app.core.puzzles.game;

/**
 * Marker event posted after a problem's result was recorded, so views showing solved flags
 * reload them.
 */
public final class SolvedStateEvent {
}
