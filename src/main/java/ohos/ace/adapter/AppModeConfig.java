package ohos.ace.adapter;

/**
 * Application mode configuration.
 */
public class AppModeConfig {
    private AppModeConfig() {
    }

    /**
     * Initializes the application mode configuration.
     */
    public static void InitAppMode() {
        // The native library must already be loaded, or this throws UnsatisfiedLinkError.
        nativeInitAppMode();
    }

    private static native void nativeInitAppMode();
}
