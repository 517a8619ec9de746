package app.main;

/**
 * Mirrors three generated view ids; each equals its R.id counterpart.
 */
public final class ResourceIds {

    public static final int itemId = R.id.itemId;

    public static final int itemSecondId = R.id.itemSecondId;

    public static final int itemThirdId = R.id.itemThirdId;
}
