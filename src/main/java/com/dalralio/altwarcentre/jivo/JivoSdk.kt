/*
 * Loads a per-language HTML page from the app's assets into the given WebView and exposes this
 * object to the page's scripts as "JivoBridge". Events that the page posts through the bridge are
 * forwarded to delegate on the main thread. prepare must run before the page can post anything.
 */
package com.dalralio.altwarcentre.jivo

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView

class JivoSdk(private val webView: WebView, private val language: String) {
    var delegate: JivoDelegate? = null

    fun prepare() {
        webView.settings.javaScriptEnabled = true
        // An added JavaScript interface only takes effect on the next page load, so it is
        // registered before loadUrl.
        webView.addJavascriptInterface(this, "JivoBridge")
        webView.loadUrl("file:///android_asset/html/index_$language.html")
    }

    @JavascriptInterface
    fun postEvent(name: String?, data: String?) {
        // JavascriptInterface methods run on a WebView background thread, so the call is moved to
        // the main looper. delegate is read when the post runs, and if it is null at that point
        // the event is dropped.
        Handler(Looper.getMainLooper()).post { delegate?.onEvent(name, data) }
    }
}
