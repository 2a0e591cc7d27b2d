// Stand-in for Tauri's Android runtime (app.tauri): one call of a plugin command, holding the
// call's argument JSON and the host's callback for what the command resolves or rejects.
package app.tauri.plugin

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

class Invoke(private val argsJson: String, private val onResult: (JSObject?, String?) -> Unit) {
    /** Fills a new [cls] from the arguments; keys it lacks keep the class's own defaults. */
    fun <T> parseArgs(cls: Class<T>): T = mapper.readValue(argsJson, cls)

    fun getArgs(): JSObject = JSObject(argsJson)

    fun resolve() = resolve(JSObject())

    fun resolve(data: JSObject) = onResult(data, null)

    fun reject(message: String) = onResult(null, message)

    private companion object {
        val mapper: ObjectMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}
