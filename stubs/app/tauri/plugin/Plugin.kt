// Stand-in for Tauri's Android runtime (app.tauri): the base of a native plugin. Its events go to
// whatever the host registered through PluginManager.
package app.tauri.plugin

import android.app.Activity
import android.webkit.WebView

abstract class Plugin(private val activity: Activity) {
    internal var eventListener: (String, JSObject) -> Unit = { _, _ -> }

    open fun load(webView: WebView) {}

    fun trigger(event: String, data: JSObject) = eventListener(event, data)
}
