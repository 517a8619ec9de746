package app.main;

/**
 * Layouts inflated by the about dialog (itemId) and the app list (itemThirdId).
 */
public final class ResourceIds {

    public static final int itemId = R.layout.about_dialog;

    public static final int itemThirdId = R.layout.item_app_card;
}
