/*
 * Copies the generated id of the about screen's layout into a constant that other packages can
 * use.
 */
package app.lib.common;

import net.zalneza.android.chess_problems.R;

/**
 * The about screen's layout.
 */
public final class LayoutIds {
    public static final int activityAbout = R.layout.activity_about;
}
