/*
 * Defines the fixed list of six board themes, each pairing a ThemeIds id and lowercase name with
 * the primary and accent color resources that the palette class of the same name uses for light
 * and dark squares.
 */
package app.chess.preference;

import app.resid.ColorRes;
import app.resid.ThemeIds;

public final class ThemeList {

    public static final ThemeEntry[] themes;

    /**
     * Returns the shared array itself, so writes to its slots are seen by every caller and through
     * the public themes field.
     */
    public static final ThemeEntry[] getThemes() {
        return themes;
    }

    static {
        // Order here is the order callers see when iterating.
        themes = new ThemeEntry[]{
                new ThemeEntry(
                        ThemeIds.blue,
                        "blue",
                        ColorRes.bluePrimary,
                        ColorRes.blueAccent),
                new ThemeEntry(
                        ThemeIds.brown,
                        "brown",
                        ColorRes.brownPrimary,
                        ColorRes.brownAccent),
                new ThemeEntry(
                        ThemeIds.book,
                        "book",
                        ColorRes.bookPrimary,
                        ColorRes.bookAccent),
                new ThemeEntry(
                        ThemeIds.sky,
                        "sky",
                        ColorRes.skyPrimary,
                        ColorRes.skyAccent),
                new ThemeEntry(
                        ThemeIds.red,
                        "red",
                        ColorRes.redPrimary,
                        ColorRes.redAccent),
                new ThemeEntry(
                        ThemeIds.green,
                        "green",
                        ColorRes.greenPrimary,
                        ColorRes.greenAccent)
        };
    }
}
