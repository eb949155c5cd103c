/*
 * Shows the updates page for the server core and for the app itself, and runs their checks,
 * downloads and installs. All page state lives in an UpdatePageState kept per activity in a weak
 * map, and its jobs run on that state's own MainScope, so they outlive leaving the page and their
 * progress is still there on return. For the core, checkCoreUpdate fills coreUpdateInfo, and
 * applyCoreUpdate stops the server, downloads and installs the release, then restarts the server.
 * For the app, downloadApk saves an APK into the cache and hands it to AppUpdateChecker.install,
 * with only one download at a time, tracked by apkDownloadTask.
 */
package com.priveren.app.console.pages

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priveren.app.node.NodeRunner
import com.priveren.app.update.AppUpdateChecker
import com.priveren.app.update.UpdateChecker
import com.priveren.app.util.AssetExtractor
import com.priveren.app.util.DownloadTask
import java.io.File
import java.util.WeakHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The updates page's state, one per activity, so that a download or install goes on while another tab shows. */
private class UpdatePageState(ctx: Context) {
    /**
     * Owned by the state rather than by the composition, so coroutines launched here keep running
     * when the page leaves composition.
     */
    val scope = MainScope()
    /**
     * Read once when the state is created and read again by applyCoreUpdate after an install.
     */
    val coreVersion = mutableStateOf(readCoreVersion(ctx))
    val isLoadingVersions = mutableStateOf(false)
    val versionLoadError = mutableStateOf<String?>(null)
    val allVersions = mutableStateOf<List<UpdateChecker.ReleaseInfo>?>(null)
    val isUpdatingCore = mutableStateOf(false)
    /**
     * A request flag: the cancel button sets it, the download callback in applyCoreUpdate polls
     * it, and each new update resets it to false.
     */
    val cancelCore = mutableStateOf(false)
    val updateProgress = mutableStateOf(0f)
    /**
     * An empty phase hides the whole progress row (see ProgressRow), so clearing it is how the row
     * is removed.
     */
    val updatePhase = mutableStateOf("")
    val coreUpdateInfo = mutableStateOf<UpdateChecker.ReleaseInfo?>(null)
    val coreCheckError = mutableStateOf<String?>(null)
    /**
     * versionName can be null, which is shown as an empty string.
     */
    val appVersion = mutableStateOf(ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "")
    val isLoadingAppVersions = mutableStateOf(false)
    val appVersionLoadError = mutableStateOf<String?>(null)
    val allAppVersions = mutableStateOf<List<AppUpdateChecker.AppRelease>?>(null)
    val appUpdateInfo = mutableStateOf<AppUpdateChecker.AppRelease?>(null)
    val apkDownloadProgress = mutableStateOf(0f)
    val apkDownloadPhase = mutableStateOf("")
    /**
     * Non-null exactly while a download is running; this both shows the cancel button and makes
     * ReleaseDownloadClick ignore new requests.
     */
    val apkDownloadTask = mutableStateOf<DownloadTask?>(null)
    val apkDownloadJob = mutableStateOf<Job?>(null)
    val showCancelDownload = mutableStateOf(false)
}

/**
 * The weak keys let an activity's state be dropped once that activity is gone, so a new activity
 * starts with fresh state.
 */
private val pageStates = WeakHashMap<Context, UpdatePageState>()

/** The page state of activity [ctx]. */
private fun updatePageState(ctx: Context): UpdatePageState = pageStates.getOrPut(ctx) { UpdatePageState(ctx) }

/** The installed core's version, from its package.json; "" when there is none. */
private fun readCoreVersion(ctx: Context): String =
    runCatching { JSONObject(File(AssetExtractor.getCoreDir(ctx), "package.json").readText()).getString("version") }.getOrDefault("")

@Composable
internal fun UpdatePage() {
    val ctx = LocalContext.current
    // Keyed on ctx, so the same activity finds its existing state again even after the page was
    // left, with any job still running.
    val s = remember(ctx) { updatePageState(ctx) }
    val accent = Color(0xFFD4A853)
    val muted = Color(0xFF8A8A80)
    val surface = Color(0xFF1A1A22)
    val onBg = MaterialTheme.colorScheme.onBackground
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A placeholder word stands in when the installed version could not be read.
            Text("核心版本：${s.coreVersion.value.ifEmpty { "未知" }}", color = onBg, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // Disabled while an update runs, so a check cannot replace the offer that is being
            // installed.
            TextButton(onClick = { checkCoreUpdate(ctx, s) }, enabled = !s.isUpdatingCore.value) { Text("检查更新", color = accent) }
        }
        s.coreCheckError.value?.let { Text(it, color = TavernError, fontSize = 12.sp) }
        // Present only after a check found a newer release; a successful install clears it.
        s.coreUpdateInfo.value?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("发现新版本 v${it.version}", color = accent, fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(
                    onClick = CoreUpdateScreenApplyClick(s.coreUpdateInfo, s.scope, s.isUpdatingCore, s.cancelCore, s.updateProgress, s.updatePhase, ctx, s.coreVersion, s.coreCheckError),
                    enabled = !s.isUpdatingCore.value,
                ) { Text("立即更新", color = accent) }
            }
        }
        // The cancel button shows only while isUpdatingCore is true, so a final phase such as done
        // or cancelled stays visible without a button.
        ProgressRow(s.updateProgress.value, s.updatePhase.value, accent, muted, "取消更新".takeIf { s.isUpdatingCore.value }) { s.cancelCore.value = true }
        CoreUpdateScreenVersionsContent(
            accent, s.isLoadingVersions, s.scope, s.versionLoadError, s.allVersions, muted, surface, s.coreVersion, onBg,
            s.isUpdatingCore, s.cancelCore, s.updateProgress, s.updatePhase, ctx, s.coreUpdateInfo, s.coreCheckError,
        )
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Text("应用版本：${s.appVersion.value}", color = onBg, fontSize = 15.sp)
        CoreUpdateScreenColumnContent(accent, muted, s.isLoadingAppVersions, s.scope, s.appVersionLoadError, s.allAppVersions, surface, s.appVersion, onBg, ctx)
        // Releases are listed newest first, so the first one is the latest.
        s.allAppVersions.value?.firstOrNull()?.let {
            Text("最新版本", color = muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp))
            Surface(Modifier.fillMaxWidth().padding(12.dp), shape = RoundedCornerShape(8.dp), color = surface) {
                AppReleaseItemContent(it, muted, onBg, s.appVersion, ctx, accent)
            }
        }
        // This button only opens the confirmation dialog; the download is cancelled only if the
        // user confirms there.
        ProgressRow(s.apkDownloadProgress.value, s.apkDownloadPhase.value, accent, muted, "取消下载".takeIf { s.apkDownloadTask.value != null }) {
            s.showCancelDownload.value = true
        }
    }
    // Composed after the Column rather than inside it, so the dialog is not part of the scrolling
    // content.
    if (s.showCancelDownload.value) {
        AlertDialog(
            onDismissRequest = CloseCancelDialogAction(s.showCancelDownload),
            text = { Text("确定取消下载吗？已下载的部分将被删除。") },
            confirmButton = {
                TextButton(CancelDownloadAction(s.showCancelDownload, s.apkDownloadTask, s.apkDownloadJob, s.apkDownloadPhase, s.apkDownloadProgress)) {
                    Text("确定", color = TavernError)
                }
            },
            dismissButton = { TextButton(CloseCancelDialogAction(s.showCancelDownload)) { Text("继续下载") } },
        )
    }
}

/** A progress bar with its phase and, when [cancelText] is given, a button that cancels; nothing without a phase. */
@Composable
private fun ProgressRow(progress: Float, phase: String, accent: Color, muted: Color, cancelText: String?, onCancel: () -> Unit) {
    if (phase.isEmpty()) return
    // The lambda form reads progress when drawing.
    LinearProgressIndicator({ progress }, Modifier.fillMaxWidth().padding(top = 8.dp), color = accent)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(phase, color = muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
        if (cancelText != null) TextButton(onCancel) { Text(cancelText, color = TavernError) }
    }
}

/** Looks for a release newer than the installed core and offers it through coreUpdateInfo. */
private fun checkCoreUpdate(ctx: Context, s: UpdatePageState) {
    // Clears the previous error before the new check, so an old failure does not stay next to a
    // new result.
    s.coreCheckError.value = null
    s.scope.launch {
        val releases = UpdateChecker.fetchAllReleases()
        // A failed fetch leaves any earlier coreUpdateInfo in place.
        if (releases == null) {
            s.coreCheckError.value = "检查更新失败，请检查网络/代理设置"
            return@launch
        }
        // Releases come newest first, so this picks the newest newer one: with 1.2.0 installed and
        // releases 1.4.0, 1.3.0, 1.1.0, the offer is 1.4.0.
        s.coreUpdateInfo.value = releases.firstOrNull { isNewer(it.version, s.coreVersion.value) }
        // A toast is also shown when the list is empty.
        if (s.coreUpdateInfo.value == null) Toast.makeText(ctx, "已是最新版本", Toast.LENGTH_SHORT).show()
    }
}

/** True when dotted version [a] is newer than [b], comparing each part as a number; a leading "v" is ignored. */
internal fun isNewer(a: String, b: String): Boolean {
    // Each part keeps only its leading digits, so "v1.10-beta" gives [1, 10] and a part with no
    // digits counts as 0.
    fun parts(v: String) = v.removePrefix("v").split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val x = parts(a)
    val y = parts(b)
    for (i in 0 until maxOf(x.size, y.size)) {
        // Missing parts count as 0: for "1.10" against "1.9.3", index 0 ties and index 1 gives 10
        // - 9 = 1, so the result is true; "1.2" against "1.2.0" is a tie.
        val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
        if (d != 0) return d > 0
    }
    // Equal versions are not newer.
    return false
}

internal fun isNewerVersion(a: String, b: String): Boolean = isNewer(a, b)

/** Downloads the APK at [url] into the cache with progress and phase, then hands it to the system installer. */
internal fun downloadApk(
    ctx: Context, scope: CoroutineScope,
    apkDownloadProgress: MutableState<Float>, apkDownloadPhase: MutableState<String>,
    apkDownloadTask: MutableState<DownloadTask?>, apkDownloadJob: MutableState<Job?>,
    url: String, version: String,
) {
    // The file is named after the version, so downloads of different versions do not share a file.
    val task = DownloadTask(url, File(ctx.cacheDir, "app-$version.apk"))
    apkDownloadTask.value = task
    apkDownloadProgress.value = 0f
    apkDownloadPhase.value = "正在连接…"
    // The Job is kept so the cancel dialog can cancel the coroutine itself.
    apkDownloadJob.value = scope.launch {
        try {
            // When run returns false, nothing is installed and the phase keeps its last download
            // text.
            val done = task.run { progress, text ->
                apkDownloadProgress.value = progress
                apkDownloadPhase.value = "下载中 $text"
            }
            if (done) {
                apkDownloadPhase.value = "正在请求安装…"
                // install copies the whole APK into the installer session, so it runs on IO.
                withContext(Dispatchers.IO) { AppUpdateChecker.install(ctx, task.file) }
                apkDownloadPhase.value = "已交给系统安装"
            }
        } catch (e: Exception) {
            // A cancellation is rethrown, so it is not shown as a failure; finally still runs.
            if (e is CancellationException) throw e
            task.file.delete()
            apkDownloadPhase.value = "下载失败：${e.message}"
        } finally {
            // The identity check keeps a later download's task from being cleared if another
            // download started meanwhile.
            if (apkDownloadTask.value === task) apkDownloadTask.value = null
        }
    }
}

/**
 * Installs core release [info]: stops the server, downloads the release archive with progress (stopping when
 * cancelled), replaces the core's program files keeping data/, shows the new version and starts the server again if
 * it was running. Errors go to coreCheckError.
 */
internal fun applyCoreUpdate(
    scope: CoroutineScope, isUpdatingCore: MutableState<Boolean>, cancelCore: MutableState<Boolean>,
    updateProgress: MutableState<Float>, updatePhase: MutableState<String>, ctx: Context,
    coreVersion: MutableState<String>, coreUpdateInfo: MutableState<UpdateChecker.ReleaseInfo?>,
    coreCheckError: MutableState<String?>, info: UpdateChecker.ReleaseInfo,
) {
    // This guard and the flag are set before launch, so a second tap is ignored and the buttons
    // turn disabled at once.
    if (isUpdatingCore.value) return
    isUpdatingCore.value = true
    cancelCore.value = false
    coreCheckError.value = null
    // The file names are fixed, so the guard above is what keeps two updates from writing to them
    // at once.
    val zip = File(ctx.cacheDir, "core-update.zip")
    val staging = File(ctx.cacheDir, "core-update")
    scope.launch {
        // Declared outside try so finally knows whether to start the server again.
        var wasRunning = false
        try {
            updateCoreProgress(updateProgress, updatePhase, 0f, "正在停止服务…")
            // The server is stopped before its files are replaced.
            wasRunning = stopNodeRunner(ctx)
            val task = DownloadTask(info.zipballUrl, zip)
            // The callback checks the cancel flag on every progress tick and, once it is set,
            // calls task.cancel instead of updating progress.
            val done = task.run { progress, text ->
                if (CancelCoreAction(cancelCore)()) task.cancel() else updateCoreProgress(updateProgress, updatePhase, progress, "下载中 $text")
            }
            // The flag is checked again because a cancel that arrives after the last tick must
            // still stop the update before install.
            if (!done || CancelCoreAction(cancelCore)()) {
                updateCoreProgress(updateProgress, updatePhase, 0f, "已取消")
                return@launch
            }
            updateCoreProgress(updateProgress, updatePhase, 1f, "正在安装…")
            withContext(Dispatchers.IO) { UpdateChecker.install(zip, staging, AssetExtractor.getCoreDir(ctx)) }
            // The version is read from the new package.json rather than taken from info.
            coreVersion.value = readCoreVersion(ctx)
            coreUpdateInfo.value = null
            updateCoreProgress(updateProgress, updatePhase, 1f, "更新完成")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Clearing the phase hides the progress row, so only the error text remains.
            updateCoreProgress(updateProgress, updatePhase, 0f, "")
            coreCheckError.value = "更新失败：${e.message}"
        } finally {
            // Cleanup runs after success, cancel, failure and scope cancellation alike.
            withContext(Dispatchers.IO) { zip.delete(); staging.deleteRecursively() }
            isUpdatingCore.value = false
            // A new NodeRunner can restart the server because the process handle is shared; this
            // also runs after a failed or cancelled update.
            if (wasRunning) NodeRunner(ctx).start()
        }
    }
}

/** A release row's button: installs that row's own release. */
internal fun CoreUpdateScreenClick(
    info: UpdateChecker.ReleaseInfo, scope: CoroutineScope, isUpdatingCore: MutableState<Boolean>,
    cancelCore: MutableState<Boolean>, updateProgress: MutableState<Float>, updatePhase: MutableState<String>,
    ctx: Context, coreVersion: MutableState<String>, coreUpdateInfo: MutableState<UpdateChecker.ReleaseInfo?>,
    coreCheckError: MutableState<String?>,
) = applyCoreUpdate(scope, isUpdatingCore, cancelCore, updateProgress, updatePhase, ctx, coreVersion, coreUpdateInfo, coreCheckError, info)

/** The label of a release row's install button. */
@Composable
internal fun CoreUpdateScreenContent(info: UpdateChecker.ReleaseInfo, accent: Color, coreVersion: MutableState<String>) {
    // Equal strings mean installed, a newer version means upgrade, and anything else means
    // rollback: with 1.2.0 installed, 1.3.0 is an upgrade and 1.1.0 a rollback.
    val label = when {
        info.version == coreVersion.value -> "已安装"
        isNewer(info.version, coreVersion.value) -> "升级"
        else -> "回退"
    }
    Text(label, color = accent, fontSize = 13.sp)
}

/** An app release's download button: downloads that release through the page's download state (one at a time). */
internal fun ReleaseDownloadClick(ctx: Context, info: AppUpdateChecker.AppRelease): () -> Unit = {
    val s = updatePageState(ctx)
    if (s.apkDownloadTask.value == null) {
        // appUpdateInfo is set first because the download action reads the release from it.
        s.appUpdateInfo.value = info
        CoreUpdateScreenDownloadAction(s.appUpdateInfo, ctx, s.scope, s.apkDownloadProgress, s.apkDownloadPhase, s.apkDownloadTask, s.apkDownloadJob)()
    }
}

internal fun UpdateButtonContent(accent: Color): @Composable RowScope.() -> Unit = { Text("下载", color = accent, fontSize = 13.sp) }
