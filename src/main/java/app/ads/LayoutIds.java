package app.ads;

public final class LayoutIds {
    /**
     * Must match the layout id in the packaged resources, or inflation fails.
     */
    public static final int productItemLayout = 2130903041;
}
