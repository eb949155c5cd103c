package com.priveren.app.node

import android.content.Context

/** Runs the tavern server: node on the core's server script. */
class NodeRunner(private val ctx: Context) {
    /** Ends the running server; true when there was one to end. */
    suspend fun stop(): Boolean = TODO("issue #3")
}
