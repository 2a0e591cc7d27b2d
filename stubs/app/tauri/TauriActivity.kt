// Stand-in for Tauri's Android runtime (app.tauri): the activity that hosts the frontend's WebView
// and the plugin manager.
package app.tauri

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import app.tauri.plugin.PluginManager

abstract class TauriActivity : Activity() {
    val pluginManager = PluginManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        // The runtime's own client, which serves the frontend's pages.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        onWebViewCreate(webView)
    }

    open fun onWebViewCreate(webView: WebView) {}
}
