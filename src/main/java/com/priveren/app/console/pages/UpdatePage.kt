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

/** True when dotted version [a] is newer than [b]. */
internal fun isNewer(a: String, b: String): Boolean = TODO("issue #4")

internal fun isNewerVersion(a: String, b: String): Boolean = TODO("issue #4")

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
