/*
 * Copies four generated string ids into constants: the theme preference's key, its default value,
 * and the light and dark entries.
 */
package app.main;

/**
 * Strings of the app-theme preference that AppBase fills and reads.
 */
public final class StringRes {
    public static final int themePrefKey = R.string.themePrefKey;
    public static final int themeDefault = R.string.themeDefault;
    public static final int themeLight = R.string.themeLight;
    public static final int themeDark = R.string.themeDark;
}
