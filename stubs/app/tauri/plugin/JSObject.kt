// Stand-in for Tauri's Android runtime (app.tauri): the JSON object that commands and events carry.
package app.tauri.plugin

import org.json.JSONObject

class JSObject : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)
}
