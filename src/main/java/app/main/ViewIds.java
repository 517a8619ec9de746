/*
 * Copies generated view ids into int constants that other classes use to find views. Each constant
 * reads R.id directly, so an id that no layout declares any more fails the build here, rather than
 * failing a findViewById call at run time.
 */
package app.main;

/**
 * View ids that BaseActivity, the About screen and the app list look up.
 */
public final class ViewIds {
    public static final int toolbar = R.id.toolbar;
    public static final int shadowLayout = R.id.shadowLayout;
    public static final int adContainer = R.id.adContainer;
    public static final int rateButton = R.id.rateButton;
    public static final int feedbackButton = R.id.feedbackButton;
    public static final int icon = R.id.icon;
    public static final int title = R.id.title;
    public static final int subtitle = R.id.subtitle;
    public static final int emailButton = R.id.emailButton;
    public static final int appsContainer = R.id.appsContainer;
    public static final int privacyButton = R.id.privacyButton;
    public static final int appCard = R.id.appCard;
    public static final int appIcon = R.id.appIcon;
    public static final int appTitle = R.id.appTitle;
    public static final int appDescription = R.id.appDescription;
}
