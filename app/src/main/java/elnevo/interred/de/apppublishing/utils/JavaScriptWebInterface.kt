package elnevo.interred.de.apppublishing.utils

import android.os.Handler
import android.webkit.JavascriptInterface

/** The page's "appListener": a swipe left asks for the next page (what 1), a swipe right for the previous one (what 2). */
class JavaScriptWebInterface(private val handler: Handler) {
    @JavascriptInterface
    fun swipeLeft() {
        handler.sendEmptyMessage(1)
    }

    @JavascriptInterface
    fun swipeRight() {
        handler.sendEmptyMessage(2)
    }
}
