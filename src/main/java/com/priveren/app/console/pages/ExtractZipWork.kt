/*
 * Runs zip extraction on the IO dispatcher, suspending its caller until extractZipEntries
 * finishes, with all arguments passed through unchanged. This keeps the blocking stream and file
 * work off the main thread. extractZipEntries switches back to Main for each state update.
 */
package com.priveren.app.console.pages

import android.content.Context

import androidx.compose.runtime.MutableState

import com.priveren.app.console.FileItem
import com.priveren.app.console.FileManager

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun extractZipWork(
    scope: CoroutineScope,
    actionError: MutableState<String?>,
    isDecompressing: MutableState<Boolean>,
    decompressPhase: MutableState<String>,
    targetDir: File, item: FileItem,
    decompressOverwrite: MutableState<Boolean>,
    ctx: Context,
    decompressTarget: MutableState<FileItem?>,
    fm: FileManager,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    currentDir: MutableState<File>,
    items: MutableState<List<FileItem>>,
    selectMode: MutableState<Boolean>,
    selectedPaths: MutableState<Set<String>>
) {
    // withContext returns only after extraction, including its final main-thread callback, has
    // completed.
    withContext(Dispatchers.IO) {
        extractZipEntries(scope, actionError, isDecompressing, decompressPhase, targetDir, item, decompressOverwrite, ctx, decompressTarget, fm, isLoading, loadError, currentDir, items, selectMode, selectedPaths)
    }
}
