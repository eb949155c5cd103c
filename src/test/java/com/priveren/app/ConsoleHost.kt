package com.priveren.app

import android.os.Looper
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Launches MainActivity and shows its console in a Compose test host, as the app's window would. */
@OptIn(ExperimentalTestApi::class)
fun withConsole(block: ComposeUiTest.(MainActivity) -> Unit) = runComposeUiTest {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    setContent { activity.content!!() }
    settle()
    block(activity)
}

/** Lets the main looper, coroutines and Compose run until [done] holds, or fails after [timeoutMs]. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.settle(timeoutMs: Long = 200, done: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        if (done()) return
        if (System.currentTimeMillis() > end) {
            check(timeoutMs == 200L) { "timed out" }
            return
        }
        Thread.sleep(20)
    }
}
