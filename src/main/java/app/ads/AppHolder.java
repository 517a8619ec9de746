/*
 * Holds the AppConfig that other classes read; it stays null until setInstance runs.
 */
package app.ads;

public final class AppHolder {

    public static AppConfig instance;

    public static final AppConfig getInstance() {
        AppConfig appConfig = instance;
        return appConfig;
    }

    public static final void setInstance(AppConfig appConfig) {
        instance = appConfig;
    }
}
