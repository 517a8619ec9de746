/*
 * Maps field names to generated string ids for the rate prompt: the app name, one message per
 * store, and the ok, no-more-prompts and later button labels.
 */
package app;

/**
 * Strings of the rate prompt and the about dialog.
 */
public final class StringIds {
    public static final int appName = R.string.app_name;
    public static final int promptMessageGooglePlay = R.string.promptMessageGooglePlay;
    public static final int promptMessageAmazon = R.string.promptMessageAmazon;
    public static final int okLabel = R.string.okLabel;
    public static final int noMorePromptsLabel = R.string.noMorePromptsLabel;
    public static final int laterLabel = R.string.laterLabel;
}
