// Stand-in for Tauri's Android runtime (app.tauri): keeps the loaded plugins by name and plays the
// frontend's IPC, running a plugin's @Command method by name with argument JSON.
package app.tauri.plugin

import android.webkit.WebView
import app.tauri.annotation.Command
import java.lang.reflect.InvocationTargetException

class PluginManager {
    private val plugins = LinkedHashMap<String, Plugin>()

    fun load(webView: WebView, name: String, plugin: Plugin, config: JSObject) {
        plugins[name] = plugin
        plugin.load(webView)
    }

    /** The host hears the events that the plugin named [name] triggers. */
    fun listen(name: String, listener: (event: String, data: JSObject) -> Unit) {
        plugin(name).eventListener = listener
    }

    /**
     * Runs [command] of the plugin named [name]; [onResult] gets what it resolved, or the message
     * it rejected with.
     */
    fun runCommand(name: String, command: String, argsJson: String, onResult: (JSObject?, String?) -> Unit) {
        val plugin = plugin(name)
        val method = plugin.javaClass.methods.firstOrNull { it.name == command && it.isAnnotationPresent(Command::class.java) }
            ?: return onResult(null, "No command $command in plugin $name")
        val invoke = Invoke(argsJson, onResult)
        try {
            method.invoke(plugin, invoke)
        } catch (e: InvocationTargetException) {
            invoke.reject(e.targetException.message ?: e.targetException.toString())
        }
    }

    private fun plugin(name: String): Plugin = plugins[name] ?: throw IllegalArgumentException("No plugin $name")
}
