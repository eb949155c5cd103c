/*
 * Wraps the arguments for a core update into a no-argument function object, so the whole group can
 * be passed as a click handler. On each call it reads the current release info and hands it, with
 * all captured state holders, to applyCoreUpdate.
 */
package com.priveren.app.console.pages

import android.content.Context

import androidx.compose.runtime.MutableState

import com.priveren.app.update.UpdateChecker

internal class CoreUpdateScreenApplyClick(
    private val coreUpdateInfo: MutableState<UpdateChecker.ReleaseInfo?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val isUpdatingCore: MutableState<Boolean>,
    private val cancelCore: MutableState<Boolean>,
    private val updateProgress: MutableState<Float>,
    private val updatePhase: MutableState<String>,
    private val ctx: Context,
    private val coreVersion: MutableState<String>,
    private val coreCheckError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The non-null assertion makes this a precondition: invoking while coreUpdateInfo holds
        // null throws a NullPointerException before applyCoreUpdate is reached.
        val info = coreUpdateInfo.value!!
        applyCoreUpdate(scope, isUpdatingCore, cancelCore, updateProgress, updatePhase, ctx, coreVersion, coreUpdateInfo, coreCheckError, info)
    }
}
