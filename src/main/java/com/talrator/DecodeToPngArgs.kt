package com.talrator

import app.tauri.annotation.InvokeArg

@InvokeArg
class DecodeToPngArgs {
    /**
     * Reading this before the invoke arguments fill it throws.
     */
    lateinit var data: String
    /** Cap on the longest edge (default 1024). */
    var maxEdge: Int = 1024
}
