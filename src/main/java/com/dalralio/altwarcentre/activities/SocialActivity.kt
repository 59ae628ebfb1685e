/*
 * Shows one of three bundled HTML pages in a WebView, picked by the "target" intent extra, which
 * also becomes the toolbar title. Before loading, the WebView gets a client that hides it on a
 * load error, JavaScript on, UTF-8 as default text encoding, and a chrome client with no added
 * behaviour; cache and history are cleared first.
 */
package com.dalralio.altwarcentre.activities

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.dalralio.altwarcentre.R

class SocialActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_social)

        val target = intent.getStringExtra("target")

        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        myToolbar.title= target
        setSupportActionBar(findViewById(R.id.toolbar))

        // The match is exact and case-sensitive, so "twitter", any other value or a missing extra
        // (null.equals gives false) all open the instagram page.
        val url: String = if (target.equals("Facebook")){
            "file:///android_asset/html/facebook.html"
        }
        else if(target.equals("Twitter")){
            "file:///android_asset/html/twitter.html"
        }
        else{
            "file:///android_asset/html/instagram.html"
        }

        findViewById<WebView>(R.id.webview).webViewClient = MyWebViewClient()
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled=true
        findViewById<WebView>(R.id.webview).settings.defaultTextEncodingName="utf-8"
        findViewById<WebView>(R.id.webview).webChromeClient = getChromeClient()
        // Passing true also drops disk-cached files, not just memory, and clearing history leaves
        // back navigation inside the WebView empty.
        findViewById<WebView>(R.id.webview).clearCache(true)
        findViewById<WebView>(R.id.webview).clearHistory()
        findViewById<WebView>(R.id.webview).loadUrl(url)

    }

    /**
     * The progress override only defers to the base class, so progress updates change nothing on
     * screen.
     */
    private fun getChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }
        }
    }

    inner class MyWebViewClient : WebViewClient() {

        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            // INVISIBLE keeps the view's space in the layout, so the screen shows a blank area
            // under the toolbar instead of collapsing it.
            view.visibility = View.INVISIBLE
        }

        override fun onPageFinished(view: WebView, url: String) {}
    }

}
