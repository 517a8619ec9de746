package app.main;

/**
 * Layouts inflated by the about dialog (aboutDialog) and the app list (appCard).
 */
public final class ResourceIds {

    public static final int aboutDialog = R.layout.about_dialog;

    public static final int appCard = R.layout.item_app_card;
}
