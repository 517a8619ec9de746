/*
 * Turns a stored theme name into a new palette instance on every call, so callers never share a
 * palette or its icon cache.
 */
package chess.ui.themes;

import android.content.Context;

import app.icons.BluePalette;
import app.icons.BookPalette;
import app.icons.BrownPalette;
import app.icons.GreenPalette;
import app.icons.IconSet;
import app.icons.RedPalette;
import app.icons.SkyPalette;

/**
 * Maps a stored theme name (ThemeList's names) to its palette.
 */
public final class BoardTheme {

    /**
     * An unknown or missing name gives the default theme; an unknown default gives brown.
     */
    public static IconSet fromName(Context context, String name, String defaultName) {
        String key = name == null ? defaultName : name;
        switch (key) {
            case "blue": return new BluePalette(context);
            case "brown": return new BrownPalette(context);
            case "book": return new BookPalette(context);
            case "sky": return new SkyPalette(context);
            case "red": return new RedPalette(context);
            case "green": return new GreenPalette(context);
            // Falls back at most once. An unknown name retries with defaultName; if defaultName is
            // unknown too, it becomes the key, matches defaultName and gives brown. For example,
            // "x" with default "sky" gives the sky palette.
            default: return key.equals(defaultName) ? new BrownPalette(context) : fromName(context, defaultName, defaultName);
        }
    }
}
