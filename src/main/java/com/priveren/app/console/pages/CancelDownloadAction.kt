/*
 * Callable that hides the cancel dialog, stops the running APK download and resets its phase text
 * and progress to their empty values.
 */
package com.priveren.app.console.pages

import androidx.compose.runtime.MutableState
import com.priveren.app.util.DownloadTask
import kotlinx.coroutines.Job

class CancelDownloadAction(
    private val showCancelDownload: MutableState<Boolean>,
    private val apkDownloadTask: MutableState<DownloadTask?>,
    private val apkDownloadJob: MutableState<Job?>,
    private val apkDownloadPhase: MutableState<String>,
    private val apkDownloadProgress: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        showCancelDownload.value = false
        // Both the download task and its coroutine job are cancelled, and either may be null.
        apkDownloadTask.value?.cancel()
        apkDownloadJob.value?.cancel()
        apkDownloadTask.value = null
        apkDownloadPhase.value = ""
        apkDownloadProgress.value = 0f
    }
}
