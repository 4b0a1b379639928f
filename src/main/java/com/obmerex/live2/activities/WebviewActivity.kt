/*
 * Shows the page named by the intent's "URL" extra in a WebView with JavaScript on; when the extra
 * is absent, nothing is loaded.
 */
package com.obmerex.live2.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import com.obmerex.live2.R

class WebviewActivity : FragmentActivity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        val webView = findViewById<WebView>(R.id.webview)
        // Links open inside this WebView instead of an outside browser.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        intent.getStringExtra("URL")?.let { webView.loadUrl(it) }
    }
}
