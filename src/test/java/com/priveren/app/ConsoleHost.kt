/*
 * Shared harness for the console tests. withConsole builds MainActivity with Robolectric, shows
 * its Compose content in the test host, and waits until its startup job completes before running
 * the test body. settle pumps the main looper and Compose, polling a condition or just waiting for
 * a while. startGitHub launches the node server script and writes its address into the settings
 * preferences, so it must run before withConsole for the app to use it.
 */
package com.priveren.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Launches MainActivity, waits for its startup, and shows its console in a Compose test host, as the app's window would. */
@OptIn(ExperimentalTestApi::class)
fun withConsole(block: ComposeUiTest.(MainActivity) -> Unit) = runComposeUiTest {
    // setup() takes the activity through create, start and resume, which sets up its content and
    // startup.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    setContent { activity.content!!() }
    // Waits up to 10 s for startup to finish.
    settle(10_000) { activity.startup.isCompleted }
    block(activity)
}

/** Lets the main looper, coroutines and Compose run until [done] holds (failing after [timeoutMs]), or for [timeoutMs]. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.settle(timeoutMs: Long = 200, done: (() -> Boolean)? = null) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Robolectric's main looper runs posted work only when it is idled explicitly.
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        if (done?.invoke() == true) return
        if (System.currentTimeMillis() > end) {
            // With a condition, running out of time throws; without one, settle just runs for
            // timeoutMs, 200 ms by default.
            check(done == null) { "timed out" }
            return
        }
        // The short sleep gives background threads time to progress between polls.
        Thread.sleep(20)
    }
}

/** Starts the GitHub stand-in (stubs/github/server.js) on [root] and points the app's settings at it. */
fun startGitHub(root: File): Process {
    val process = ProcessBuilder("node", "stubs/github/server.js", root.path, "0").start()
    // Port 0 lets the script pick any free port, which it reports as its first output line,
    // "listening <port>".
    val port = process.inputStream.bufferedReader().readLine().removePrefix("listening ")
    RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        .putString("github_api", "http://127.0.0.1:$port").commit()
    return process
}
