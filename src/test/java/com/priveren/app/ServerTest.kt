/*
 * Robolectric tests that drive the console activity through withConsole and check the Node
 * server's lifecycle through NodeState. The first test picks a free port, stores it and a
 * node_path in the "settings" preferences, and records every progress value while waiting for
 * RUNNING. It then reads the server's HTTP reply on that port, stops it with stopNodeRunner and
 * checks that the port is closed. The second test checks that laying out the core keeps user data
 * and that a launch that cannot start ends STOPPED.
 */
package com.priveren.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import com.priveren.app.console.pages.stopNodeRunner
import com.priveren.app.node.NodeState
import com.priveren.app.util.AssetExtractor
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startRunsTheServerAndStopEndsIt() {
        // Binding port 0 lets the OS choose a free port, and closing the socket frees it for the
        // server, which reads it from the port preference.
        val port = ServerSocket(0).use { it.localPort }
        app.getSharedPreferences("settings", 0).edit().putString("node_path", "node").putInt("port", port).commit()
        val progress = mutableListOf<Float>()
        // Dispatchers.Unconfined collects on the emitting thread at once, so every progress value
        // is kept, not only the latest one.
        val recorder = CoroutineScope(Dispatchers.Unconfined).launch { NodeState.progress.collect { progress += it } }
        withConsole { activity ->
            settle(10_000) { NodeState.state.value == NodeState.State.RUNNING }
            onNodeWithText("运行中").assertExists()
            recorder.cancel()
            // This needs one value strictly between 0.30 and 0.95 and an exact 0.95, so progress
            // must come in steps rather than jump to the end; the list is printed if it fails.
            assertTrue(progress.toString(), progress.any { it > 0.30f && it < 0.95f } && 0.95f in progress)
            assertTrue(URL("http://127.0.0.1:$port/").readText().contains("\"version\":\"1.0.0\""))

            assertTrue(runBlocking { stopNodeRunner(activity) })
            settle()
            onNodeWithText("已停止").assertExists()
            // A refused connection makes runCatching fail, which shows the server has released the
            // port.
            assertTrue(runCatching { Socket("127.0.0.1", port).close() }.isFailure)
            // A second stop with nothing running returns false.
            assertFalse(runBlocking { stopNodeRunner(activity) })
        }
    }

    @Test
    fun coreIsLaidOutOnceKeepingDataAndAFailedLaunchStaysStopped() {
        val coreDir = AssetExtractor.getCoreDir(app)
        // Because this is written before the console opens, its text surviving shows the layout
        // step does not overwrite user data.
        val card = File(coreDir, "data/default-user/characters/a.png").apply { parentFile!!.mkdirs(); writeText("card") }
        // A node path that cannot exist makes the launch fail.
        app.getSharedPreferences("settings", 0).edit().putString("node_path", "/nonexistent/node").commit()
        withConsole {
            assertEquals("card", card.readText())
            assertTrue(File(coreDir, "server.js").isFile)
            File(coreDir, "server.js").writeText("changed")
            assertEquals(NodeState.State.STOPPED, NodeState.state.value)
            onNodeWithText("已停止").assertExists()
        }
        // A fresh session reading back "changed" shows the core is laid out once and not refreshed
        // on every start.
        withConsole { assertEquals("changed", File(coreDir, "server.js").readText()) }
    }
}
