/*
 * Shows a URL in an in-app WebView with JavaScript and DOM storage turned on.
 */
package cyronex.ssfwq.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity

/** 内置浏览器：在应用内打开访问地址（链接已带令牌）。 */
class BrowserActivity : ComponentActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Links stay inside this view instead of leaving for the system browser.
        web.webViewClient = WebViewClient()
        setContentView(web)
        intent.dataString?.let { web.loadUrl(it) }
    }

    companion object {
        /**
         * The URL rides as the intent's data; onCreate reads it back from intent.dataString and
         * loads nothing when the intent carries none.
         */
        fun open(context: Context, url: String) {
            context.startActivity(Intent(context, BrowserActivity::class.java).setData(Uri.parse(url)))
        }
    }
}
