/*
 * Draws the "available versions" panel: a header with a refresh button, an optional error line,
 * and then either a spinner, an empty message, or one card per app release. The refresh button
 * launches a coroutine in the given scope that fetches all releases through AppUpdateChecker. It
 * writes the outcome into three shared state holders: the loading flag, the error text and the
 * release list. Because the composable reads those holders, every change to them redraws the
 * panel.
 */
package com.priveren.app.console.pages

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.priveren.app.update.AppUpdateChecker

import kotlinx.coroutines.launch

@Composable
internal fun CoreUpdateScreenColumnContent(
    accent: Color, muted: Color,
    isLoadingAppVersions: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    appVersionLoadError: MutableState<String?>,
    allAppVersions: MutableState<List<AppUpdateChecker.AppRelease>?>,
    surface: Color, appVersion: MutableState<String>, onBg: Color, ctx: Context,
) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight(1f) lets the label take the remaining width, which pushes the
                    // refresh button to the right end of the row.
                    Text("可用版本", color = muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    IconButton(
                        onClick = {
                            scope.launch {
                                // The flag is raised before the fetch starts, so the button
                                // disables itself and shows its spinner at once. The old error is
                                // cleared so a retry does not keep showing a stale message.
                                isLoadingAppVersions.value = true
                                appVersionLoadError.value = null
                                try {
                                    // A successful fetch replaces the whole list. A failed fetch
                                    // leaves the previous list in place and only stores a message.
                                    allAppVersions.value = AppUpdateChecker.fetchAllReleases()
                                } catch (e: Exception) {
                                    // If the exception carries no message, the interpolation shows
                                    // the text "null" after the prefix.
                                    appVersionLoadError.value = "获取版本失败：${e.message}"
                                }
                                // This reset runs after both the success and the failure path,
                                // which re-enables the button.
                                isLoadingAppVersions.value = false
                            }
                        },
                        enabled = !isLoadingAppVersions.value,
                        modifier = Modifier.size(24.dp)
                    ) {
                        if (isLoadingAppVersions.value) {
                            CircularProgressIndicator(Modifier.size(14.dp), color = accent, strokeWidth = 2.dp)
                        } else {
                            Icon(Icons.Outlined.Refresh, null, tint = accent, modifier = Modifier.size(16.dp))
                        }
                    }
                }
                appVersionLoadError.value?.let {
                    Text(it, color = Color(0xFFE05555), fontSize = 12.sp)
                }

                // The value is read once, so the null and empty checks and the forEach below all
                // work on the same list.
                val appVersions = allAppVersions.value
                // The large spinner appears only when no list exists yet. During a refresh with a
                // list already loaded, the old entries stay visible and only the header spinner
                // shows progress.
                if (appVersions == null && isLoadingAppVersions.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp).padding(top = 8.dp),
                        color = accent, strokeWidth = 2.dp)
                } else if (appVersions.isNullOrEmpty()) {
                    Text("暂无可用版本", color = muted, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 8.dp))
                } else {
                    appVersions.forEach { info ->
                        val isCurrent = info.version == appVersion.value
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                            shape = RoundedCornerShape(8.dp),
                            color = if (isCurrent) Color(0xFF5AA87A).copy(alpha = 0.15f) else surface
                        ) {
                            Column(modifier = Modifier.padding(10.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        info.version,
                                        color = if (isCurrent) Color(0xFF64B5F6) else onBg,
                                        fontSize = 14.sp,
                                        fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal
                                    )
                                    if (isCurrent) {
                                        Spacer(Modifier.width(6.dp))
                                        Text("(当前)", color = Color(0xFF64B5F6), fontSize = 11.sp)
                                    }
                                    Spacer(Modifier.width(8.dp))
                                    Text(
                                        info.publishedAt.take(10),
                                        color = muted, fontSize = 10.sp, fontFamily = FontFamily.Monospace
                                    )
                                }
                                // A blank description omits the line entirely. A long one is
                                // clipped to two lines with an ellipsis.
                                if (info.description.isNotBlank()) {
                                    Text(
                                        info.description,
                                        color = muted, fontSize = 11.sp, maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                                Spacer(Modifier.height(4.dp))
                                // The size comes from the first asset whose name ends in ".apk";
                                // the check is case-sensitive. If no asset matches, the whole size
                                // line below is skipped, even if apkName is set.
                                val apkSize = info.assets.firstOrNull { it.name.endsWith(".apk") }?.sizeMB
                                if (apkSize != null) {
                                    // The format rounds to one decimal, so 12.345 shows as "12.3".
                                    // It uses the default locale, so some locales print a comma as
                                    // the decimal separator.
                                    Text("${"%.1f".format(apkSize)} MB  |  ${info.apkName}",
                                        color = muted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                                }
                            }
                        }
                    }
                }
            }
}
