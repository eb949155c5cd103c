/*
 * Renders the list of available core releases with a refresh button. Refresh fetches every release
 * off the main thread and writes either the list or an error text into states shared with the
 * caller. Those states decide whether the screen shows a spinner, an empty note or one row per
 * release. Each row's body is delegated to CoreUpdateScreenVersionItemContent, which receives the
 * core version, update-progress, cancel and check states unchanged.
 */
package com.priveren.app.console.pages

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priveren.app.update.UpdateChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun CoreUpdateScreenVersionsContent(
    accent: Color,
    isLoadingVersions: MutableState<Boolean>,
    scope: CoroutineScope,
    versionLoadError: MutableState<String?>,
    allVersions: MutableState<List<UpdateChecker.ReleaseInfo>?>,
    muted: Color,
    surface: Color,
    coreVersion: MutableState<String>,
    onBg: Color,
    isUpdatingCore: MutableState<Boolean>,
    cancelCore: MutableState<Boolean>,
    updateProgress: MutableState<Float>,
    updatePhase: MutableState<String>,
    ctx: Context,
    coreUpdateInfo: MutableState<UpdateChecker.ReleaseInfo?>,
    coreCheckError: MutableState<String?>,
) {
    // Versions list
    Column(modifier = Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("可用版本", fontSize = 13.sp, color = muted, modifier = Modifier.weight(1f))
            IconButton(
                onClick = {
                    isLoadingVersions.value = true
                    versionLoadError.value = null
                    scope.launch {
                        // The fetch runs on Dispatchers.IO, and withContext then resumes in
                        // scope's context before the state writes below.
                        val result = withContext(Dispatchers.IO) { UpdateChecker.fetchAllReleases() }
                        allVersions.value = result
                        // A null result means the fetch failed, so the list is cleared and the
                        // network/proxy hint is shown. An empty list is not an error and falls
                        // through to the empty-state text.
                        if (result == null) versionLoadError.value = "获取失败，请检查网络/代理设置"
                        // This is reset after both success and failure, which re-enables the
                        // button and swaps the icon back to Refresh.
                        isLoadingVersions.value = false
                    }
                },
                modifier = Modifier.size(24.dp),
                enabled = !isLoadingVersions.value,
            ) {
                // While the button is disabled, the hourglass icon serves as its busy indicator.
                Icon(
                    if (isLoadingVersions.value) Icons.Filled.HourglassEmpty else Icons.Filled.Refresh,
                    "刷新", tint = accent, modifier = Modifier.size(16.dp),
                )
            }
        }

        val loadError = versionLoadError.value
        if (loadError != null) {
            Text(loadError, fontSize = 12.sp, color = Color(0xFFE05555))
        }

        val list = allVersions.value
        // The spinner appears only when no list has been loaded yet. During a refresh the old list
        // stays on screen, because allVersions is replaced only when the fetch finishes.
        if (list == null && isLoadingVersions.value) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp).padding(top = 8.dp), color = accent, strokeWidth = 2.dp)
        } else if (list.isNullOrEmpty()) {
            // This text appears when nothing has been loaded and no load is running, or when the
            // fetch returned an empty list. After a failed fetch it appears beneath the error
            // text.
            Text("暂无可用版本", fontSize = 12.sp, color = muted, modifier = Modifier.padding(top = 8.dp))
        } else {
            // Rows whose version string exactly equals coreVersion get a translucent green
            // background instead of surface.
            list.forEach { release ->
                val isActive = release.version == coreVersion.value
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = if (isActive) Color(0xFF5AA87A).copy(alpha = 0.15f) else surface,
                ) {
                    CoreUpdateScreenVersionItemContent(release, muted, onBg, coreVersion, scope, isUpdatingCore, cancelCore, updateProgress, updatePhase, ctx, coreUpdateInfo, coreCheckError, accent)
                }
            }
        }
    }
}
