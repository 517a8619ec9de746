/*
 * Holds a game's header tags as name-to-value pairs and its result, which stays null until
 * assigned; the static companion carries no state.
 */
package app.chess;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.HashMap;

public final class PgnGame {
    public final HashMap<String, String> tags = new HashMap<>();

    public final HashMap<String, String> getTags() {
        return this.tags;
    }

    public Result result;
    public static final Companion companion;

    static {
        companion = new Companion((DefaultConstructorMarker) null);
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
