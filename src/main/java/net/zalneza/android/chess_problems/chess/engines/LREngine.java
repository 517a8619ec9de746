/*
 * Connects the UCI base class to a native engine library that is loaded once when the class is
 * initialized. Initialization and commands go straight to native methods. Response text passed to
 * the static callback is forwarded to the single shared instance, and is dropped if getInstance
 * has not created it yet.
 */
package net.zalneza.android.chess_problems.chess.engines;

public class LREngine extends UCIChessEngine {
    private static final String TAG = LREngine.class.getSimpleName();
    private static LREngine _instance = null;

    static {
        System.loadLibrary("lrengine");
    }

    private LREngine() {
    }

    public static LREngine getInstance() {
        if (_instance == null)
            _instance = new LREngine();

        return _instance;
    }

    public static void jniCallback(String response) {
        if (_instance != null)
            _instance.handleUciResponse(response);
    }

    @Override
    public void initEngine() {
        nativeInit();
    }

    @Override
    public void sendUciCommand(String command) {
        nativeSendUciCommand(command);
    }

    public native void nativeInit();

    private native void nativeSendUciCommand(String cmd);
}
