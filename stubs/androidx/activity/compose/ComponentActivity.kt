// Stand-in for androidx.activity.compose (setContent, BackHandler), which no registry here serves.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/** Keeps [content], with LocalContext provided, on the activity for a host to show. */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    // The library attaches a ComposeView, but this stub only stores the content until a host calls
    // it.
    this.content = { CompositionLocalProvider(LocalContext provides this) { content() } }
}

/** While enabled, the activity's back press calls [onBack] instead of finishing. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val current = rememberUpdatedState(onBack)
    val activity = LocalContext.current as? ComponentActivity
    DisposableEffect(activity, enabled) {
        val handler = { current.value() }
        if (enabled) activity?.backHandlers?.add(handler)
        onDispose { activity?.backHandlers?.remove(handler) }
    }
}
