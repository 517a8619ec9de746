package app.ads;

/**
 * Options menus of the main screen and its progress tab.
 */
public final class MenuRes {
    public static final int main = R.menu.main;
    public static final int progress_mode = R.menu.progress_mode;
}
