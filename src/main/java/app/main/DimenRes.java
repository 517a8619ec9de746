package app.main;

public final class DimenRes {

    /**
     * This is a literal id, so it does not follow regenerated resource ids.
     */
    public static final int defaultSpacing = 2131165593;
}
