package com.priveren.app.console.pages

import androidx.compose.material3.Text
import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.priveren.app.update.AppUpdateChecker
import com.priveren.app.update.UpdateChecker
import com.priveren.app.util.DownloadTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@Composable
internal fun UpdatePage() {
    Text("Update")
}

/** True when dotted version [a] is newer than [b], comparing each part as a number; a leading "v" is ignored. */
internal fun isNewer(a: String, b: String): Boolean {
    fun parts(v: String) = v.removePrefix("v").split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val x = parts(a)
    val y = parts(b)
    for (i in 0 until maxOf(x.size, y.size)) {
        val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
        if (d != 0) return d > 0
    }
    return false
}

internal fun isNewerVersion(a: String, b: String): Boolean = isNewer(a, b)

internal fun downloadApk(
    ctx: Context, scope: CoroutineScope,
    apkDownloadProgress: MutableState<Float>, apkDownloadPhase: MutableState<String>,
    apkDownloadTask: MutableState<DownloadTask?>, apkDownloadJob: MutableState<Job?>,
    url: String, version: String,
): Unit = TODO("issue #4")

internal fun applyCoreUpdate(
    scope: CoroutineScope, isUpdatingCore: MutableState<Boolean>, cancelCore: MutableState<Boolean>,
    updateProgress: MutableState<Float>, updatePhase: MutableState<String>, ctx: Context,
    coreVersion: MutableState<String>, coreUpdateInfo: MutableState<UpdateChecker.ReleaseInfo?>,
    coreCheckError: MutableState<String?>, info: UpdateChecker.ReleaseInfo,
): Unit = TODO("issue #4")

internal fun CoreUpdateScreenClick(
    info: UpdateChecker.ReleaseInfo, scope: CoroutineScope, isUpdatingCore: MutableState<Boolean>,
    cancelCore: MutableState<Boolean>, updateProgress: MutableState<Float>, updatePhase: MutableState<String>,
    ctx: Context, coreVersion: MutableState<String>, coreUpdateInfo: MutableState<UpdateChecker.ReleaseInfo?>,
    coreCheckError: MutableState<String?>,
): Unit = TODO("issue #4")

@Composable
internal fun CoreUpdateScreenContent(info: UpdateChecker.ReleaseInfo, accent: Color, coreVersion: MutableState<String>): Unit = TODO("issue #4")

internal fun ReleaseDownloadClick(ctx: Context, info: AppUpdateChecker.AppRelease): () -> Unit = TODO("issue #4")

internal fun UpdateButtonContent(accent: Color): @Composable RowScope.() -> Unit = TODO("issue #4")
