/*
 * Holds one board theme's id, name and two color resource ids, all public final fields fixed at
 * construction; ThemeList builds the instances.
 */
package app.chess.preference;

public final class ThemeEntry {

    public final int id;
    public final String name;
    /**
     * A ColorRes id, not a resolved color.
     */
    public final int primaryColor;
    public final int accentColor;

    public ThemeEntry(int id, String name, int primaryColor, int accentColor) {
        this.id = id;
        this.name = name;
        this.primaryColor = primaryColor;
        this.accentColor = accentColor;
    }

    public final int getPrimaryColor() {
        return this.primaryColor;
    }

    public final String getName() {
        return this.name;
    }

    public final int getAccentColor() {
        return this.accentColor;
    }

    public final int getId() { return this.id; }
}
