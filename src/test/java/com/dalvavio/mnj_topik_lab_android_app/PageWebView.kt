/*
 * Installed through @Config shadows in place of Robolectric's plain WebView shadow. Tests fill
 * page, and evaluateJavascript answers from it after super has recorded the script as
 * lastEvaluatedJavascript.
 */
package com.dalvavio.mnj_topik_lab_android_app

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Test helper that plays the page in Robolectric's WebView, which renders nothing and runs no
 * script: each script the app evaluates is answered from [page] (the first key that the script
 * contains), JSON-quoted as a real WebView hands back a string.
 */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    val page = mutableMapOf<String, String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        // page keeps insertion order, so the first matching key added wins; with no match the
        // callback is never called. For example, "1" stored under shutdown_pc arrives as "\"1\"".
        page.entries.firstOrNull { script.contains(it.key) }?.let { callback?.onReceiveValue("\"${it.value}\"") }
    }

    companion object {
        /** What the app last asked of remote debugging of WebView contents. */
        var debuggingEnabled: Boolean? = null

        @JvmStatic @Implementation(methodName = "setWebContentsDebuggingEnabled")
        fun recordDebugging(enabled: Boolean) { debuggingEnabled = enabled }
    }
}
