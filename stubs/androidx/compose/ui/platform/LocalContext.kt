// Stand-in for the Android side of Compose UI (androidx.compose.ui.platform.LocalContext), which no registry here serves.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
