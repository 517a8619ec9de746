package app.main;

public final class CrashReporter {

    public static final CrashReporter instance = new CrashReporter();

    /**
     * Forwards to the running AppBase, so it throws NullPointerException before AppBase.onCreate
     * sets instance.
     */
    public final void reportException(Exception error) {
        error.printStackTrace();
        AppLogger logger = AppLogger.instance;
        logger.logInfoArgs("CrashReporter",
                "Sending exception report for ", error, ": ", error.getMessage());
        AppBase.Companion.getApp().reportException(error);
    }

}
