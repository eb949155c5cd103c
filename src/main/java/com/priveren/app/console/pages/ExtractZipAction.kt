/*
 * Turns a zip extraction request into a no-argument callable. Invoking it clears any earlier
 * action error, marks extraction as busy with an initial phase text, then launches a coroutine in
 * the given scope that runs extractZipWork. Resetting the busy flag is left to that launched work.
 */
package com.priveren.app.console.pages

import android.content.Context

import androidx.compose.runtime.MutableState

import com.priveren.app.console.FileItem
import com.priveren.app.console.FileManager

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing () -> Unit lets an instance be passed straight to a callback slot; all sixteen
 * constructor values are forwarded to extractZipWork unchanged and in the same order.
 */
class ExtractZipAction(
    private val scope: CoroutineScope,
    private val actionError: MutableState<String?>,
    private val isDecompressing: MutableState<Boolean>,
    private val decompressPhase: MutableState<String>,
    private val targetDir: File,
    private val item: FileItem,
    private val decompressOverwrite: MutableState<Boolean>,
    private val ctx: Context,
    private val decompressTarget: MutableState<FileItem?>,
    private val fm: FileManager,
    private val isLoading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val currentDir: MutableState<File>,
    private val items: MutableState<List<FileItem>>,
    private val selectMode: MutableState<Boolean>,
    private val selectedPaths: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // These state writes happen synchronously before the launch, so the busy state and phase
        // text are visible even before the coroutine is scheduled.
        actionError.value = null
        isDecompressing.value = true
        decompressPhase.value = "解压中..."
        // launch returns at once, so invoke never waits for extraction; failures are reported
        // inside the work through actionError rather than thrown here.
        scope.launch {
            extractZipWork(scope, actionError, isDecompressing, decompressPhase,
                targetDir, item, decompressOverwrite, ctx, decompressTarget, fm,
                isLoading, loadError, currentDir, items, selectMode, selectedPaths)
        }
    }
}
