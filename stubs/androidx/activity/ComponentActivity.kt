// Stand-in for androidx.activity.ComponentActivity, which no registry here serves: an Activity that keeps
// the Compose content given to setContent for a host to show, and the back handlers registered by BackHandler.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

/**
 * Unlike the AndroidX class, this stub has no OnBackPressedDispatcher; back presses go to a plain
 * list.
 */
open class ComponentActivity : Activity() {
    /** The content set by setContent, with LocalContext provided; a host (a test, the start example) shows it. */
    var content: (@Composable () -> Unit)? = null
        internal set

    internal val backHandlers = mutableListOf<() -> Unit>()

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        val handler = backHandlers.lastOrNull()
        if (handler != null) handler() else @Suppress("DEPRECATION") super.onBackPressed()
    }
}
