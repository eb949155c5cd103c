/*
 * Starts and stops the tavern server's node process. The process handle lives in a companion
 * shared by every NodeRunner, so any instance can stop or detect a server another one started.
 * Each launch adds two daemon threads, one draining output and one watching the process, and each
 * state change goes to NodeState.
 */
package com.priveren.app.node

import android.content.Context
import com.priveren.app.util.AssetExtractor
import com.priveren.app.util.Settings
import java.io.File
import java.io.OutputStream
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the tavern server: node on the core's server script, listening on the port from the settings. */
class NodeRunner(private val ctx: Context) {
    /**
     * Launches the server unless one runs. NodeState is STARTING until the port answers, RUNNING while the process
     * lives, and STOPPED once it exits or cannot be launched.
     */
    fun start() {
        // A live shared process means a server is already running, so nothing is launched.
        if (process?.isAlive == true) return
        val coreDir = AssetExtractor.getCoreDir(ctx)
        val port = Settings.port
        NodeState.setState(NodeState.State.STARTING)
        val p = try {
            ProcessBuilder(Settings.nodePath, File(coreDir, "server.js").path, "--port", port.toString())
                .directory(coreDir).redirectErrorStream(true).start()
        } catch (e: Exception) {
            NodeState.setState(NodeState.State.STOPPED)
            return
        }
        process = p
        // Drains the merged output so the child process never blocks on a full pipe.
        thread(isDaemon = true) { p.inputStream.use { it.copyTo(OutputStream.nullOutputStream()) } }
        thread(isDaemon = true) {
            // Checks every 100 ms until the port accepts a connection or the process ends.
            while (p.isAlive && runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100)
            // The identity checks skip updates when this process was stopped or replaced
            // meanwhile.
            if (p.isAlive && process === p) NodeState.setState(NodeState.State.RUNNING)
            p.waitFor()
            if (process === p) {
                process = null
                NodeState.setState(NodeState.State.STOPPED)
            }
        }
    }

    /** Ends the running server, whichever runner started it; true when there was one to end. */
    suspend fun stop(): Boolean = withContext(Dispatchers.IO) {
        val p = process ?: return@withContext false
        // Clearing the handle first makes the watcher's identity check fail, so only stop reports
        // STOPPED for this exit.
        process = null
        p.destroy()
        p.waitFor()
        NodeState.setState(NodeState.State.STOPPED)
        true
    }

    private companion object {
        /** The server process, shared by every runner so that a new one can stop it. */
        @Volatile
        var process: Process? = null
    }
}
