/*
 * Turns a release download into a plain () -> Unit callback. Each invoke reads the release held in
 * appUpdateInfo and passes its direct URL and version to downloadApk, together with the shared
 * progress, phase, task and job states.
 */
package com.priveren.app.console.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.priveren.app.update.AppUpdateChecker
import com.priveren.app.util.DownloadTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class CoreUpdateScreenDownloadAction(
    private val appUpdateInfo: MutableState<AppUpdateChecker.AppRelease?>,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val apkDownloadProgress: MutableState<Float>,
    private val apkDownloadPhase: MutableState<String>,
    private val apkDownloadTask: MutableState<DownloadTask?>,
    private val apkDownloadJob: MutableState<Job?>,
) : () -> Unit {

    override fun invoke() {
        // appUpdateInfo must already hold a release whenever this callback runs.
        val info = appUpdateInfo.value!!
        downloadApk(ctx, scope, apkDownloadProgress, apkDownloadPhase, apkDownloadTask, apkDownloadJob, info.directDownloadUrl, info.version)
    }
}
