package io.draveza.service.main.util;

/**
 * What WebViewManager runs in a recorded page (each loaded as a javascript: URL, so one line and
 * no '%'), and the name of the page's interface to the SDK, DravezaWebInterface. The page's
 * coordinates are CSS pixels, which are dp.
 */
public final class ScriptConstants {
    private ScriptConstants() {
    }

    public static final String JS_INTERFACE = "DravezaInterface";
    /** %s: the SDK's web script (it defines window.dravezaObjects), Base64. */
    public static final String INJECT_SCRIPT_FORMAT = "eval(atob('%s'));";
    /** Without the web script, the page has no objects to list. */
    public static final String EMPTY_INJECT_SCRIPT = "window.dravezaObjects = window.dravezaObjects || function () { return '[]'; };";
    /** A touch lifted on the page is a click: on the nearest element with an id, an object's click, else a plain one. */
    public static final String INIT_SCRIPT = "(function () {"
            + " if (window.dravezaInit) return; window.dravezaInit = true; var start = null;"
            + " document.addEventListener('touchstart', function (e) { start = e.touches[0]; }, true);"
            + " document.addEventListener('touchend', function (e) {"
            + "  if (!start) return;"
            + "  var end = e.changedTouches[0], el = e.target.closest ? e.target.closest('[id]') : null, r = Math.round;"
            + "  var sx = r(start.clientX), sy = r(start.clientY), ex = r(end.clientX), ey = r(end.clientY); start = null;"
            + "  if (el) { var b = el.getBoundingClientRect();"
            + "   " + JS_INTERFACE + ".clickObject(window.dravezaKey, el.id, sx, sy, ex, ey, r(b.left), r(b.top), r(b.width), r(b.height));"
            + "  } else { " + JS_INTERFACE + ".clickNoObject(window.dravezaKey, sx, sy, ex, ey); }"
            + " }, true);"
            + "})();";
    /** %d: the WebView's key; the page checks in with it when its window gets the focus. */
    public static final String FOCUS_SCRIPT_FORMAT = "window.dravezaKey = '%d';"
            + " if (!window.dravezaFocus) { window.dravezaFocus = true;"
            + " window.addEventListener('focus', function () { " + JS_INTERFACE + ".checkInWebView(window.dravezaKey); }); }";
    /** The page's objects, with their places, go to the SDK, which crops them out of the WebView's picture. */
    public static final String OBJECT_IMAGE_SCRIPT = JS_INTERFACE + ".getObjectList(window.dravezaKey, window.dravezaObjects());";
}
