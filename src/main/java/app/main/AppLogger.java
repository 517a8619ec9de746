/*
 * Provides one shared logger reachable as instance, INSTANCE or getInstance(), all the same
 * object. Every method body is empty, so calls such as the logTrace and logInfoArgs calls
 * elsewhere produce no output; their arguments are evaluated but written nowhere.
 */
package app.main;

public final class AppLogger {

    public static final AppLogger instance = new AppLogger();
    public static final AppLogger INSTANCE = instance;

    public static AppLogger getInstance() {
        return instance;
    }

    public AppLogger() {
    }

    public final void logVerbose(String message) { }

    public final void logInfo(String tag, String message) { }

    public final void logInfoArgs(String tag, Object ...args) { }

    public final void logWarning(String tag, String message) { }

    public final void logWarningArgs(String tag, Object ...args) { }

    public final void logDebug(String tag, String message) {
    }

    public final void logTrace(String tag, String message) {
    }

    public final void logNote(String message) { }

    public final void logWtf(String message) { }

    public final void logNotice(String tag, Object ...args) { }

    public final void logStatusArgs(String tag, Object ...args) { }

    public final void logStatus(String tag, String message) { }

}
