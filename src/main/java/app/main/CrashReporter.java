/*
 * Handles exceptions caught across the app: reportException prints the stack trace, passes it to
 * AppLogger, whose methods do nothing, and then hands it to the running AppBase's reportException.
 * That last step needs AppBase.instance set, or it throws a NullPointerException.
 */
package app.main;

public final class CrashReporter {

    public static final CrashReporter instance = new CrashReporter();
    public static final CrashReporter INSTANCE = instance;

    public static CrashReporter getInstance() {
        return instance;
    }

    /**
     * Runs the block and reports an exception from it instead of letting it through.
     */
    public final void runInTry(kotlin.jvm.functions.Function0<kotlin.Unit> block) {
        try {
            block.invoke();
        } catch (Exception error) {
            reportException(error);
        }
    }

    public final void reportException(Exception error) {
        error.printStackTrace();
        AppLogger logger = AppLogger.instance;
        logger.logInfoArgs("CrashReporter",
                "Sending exception report for ", error, ": ", error.getMessage());
        AppBase.Companion.getApp().reportException(error);
    }

}
