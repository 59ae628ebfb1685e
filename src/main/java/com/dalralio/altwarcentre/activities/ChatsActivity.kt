/*
 * Hosts a JivoSdk chat widget inside a WebView, choosing Russian when the device language contains
 * "ru" and English otherwise. onCreate builds the SDK, assigns this activity as its delegate and
 * only then calls prepare, so that events can reach onEvent. A "url.click" event carries the link,
 * which onEvent opens in an external viewer.
 */
package com.dalralio.altwarcentre.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.dalralio.altwarcentre.R
import com.dalralio.altwarcentre.jivo.JivoDelegate
import com.dalralio.altwarcentre.jivo.JivoSdk
import kotlinx.android.synthetic.main.activity_chats.*
import java.util.Locale

class ChatsActivity : AppCompatActivity(), JivoDelegate {
    override fun onEvent(name: String?, data: String?) {
        when (name) {
            "url.click" -> {
                // Data of two characters or fewer leaves nothing between the quotes, so the click
                // is ignored; null data throws here.
                if (data!!.length > 2) {
                    // strip the surrounding quotes from the clicked url
                    val url = data.substring(1, data.length - 1)
                    val imathIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(imathIntent)
                }
            }
        }
    }

    var jivoSdk: JivoSdk? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chats)

        /*<<<<<<<<<<<<<<<<<<<<<<   Set top bar title >>>>>>>>>>>>>>>>>>>>>>>>>>>>>*/
        toolbar.setTitle(resources.getString(R.string.chats))
        setSupportActionBar(toolbar)


        val language = Locale.getDefault().getLanguage()

        var lang = "en";
        if (language.indexOf("ru") >= 0)
            lang = "ru";

        val webView = findViewById<View>(R.id.webView) as WebView
        jivoSdk = JivoSdk(webView, lang)


        jivoSdk!!.delegate = this
        jivoSdk!!.prepare()
    }
}
