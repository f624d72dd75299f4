package io.draveza.service.main.util;

/**
 * What WebViewManager runs in a recorded page, and the name of the page's interface to the SDK.
 */
public final class ScriptConstants {
    private ScriptConstants() {
    }

    public static final String JS_INTERFACE = "DravezaInterface";
    /** %s: the SDK's web script, Base64. */
    public static final String INJECT_SCRIPT_FORMAT = "";
    public static final String EMPTY_INJECT_SCRIPT = "";
    public static final String INIT_SCRIPT = "";
    /** %d: the WebView's key. */
    public static final String FOCUS_SCRIPT_FORMAT = "";
    public static final String OBJECT_IMAGE_SCRIPT = "";
}
