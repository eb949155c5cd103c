/*
 * Copies content from a Uri into a destination file, then passes the UI state holders to
 * finishImport on the main thread. Both a copy failure and a finishImport failure end in
 * showImportError. After a copy failure the function returns early, so finishImport is never
 * called.
 */
package com.priveren.app.console.pages

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.priveren.app.console.FileItem
import com.priveren.app.console.FileManager
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importFile(
    context: Context, uri: Uri, dest: File, name: String,
    highlightPath: MutableState<String?>, scope: CoroutineScope,
    fileManager: FileManager,
    isLoading: MutableState<Boolean>, loadError: MutableState<String?>,
    currentDir: MutableState<File>, items: MutableState<List<FileItem>>,
    selectMode: MutableState<Boolean>, selectedPaths: MutableState<Set<String>>
) {
    val error: Exception? = try {
        // A null input stream skips the copy without an error, so the import still goes on to
        // finishImport.
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(dest).use { output -> input.copyTo(output) }
        }
        null
    } catch (e: Exception) {
        e
    }
    if (error != null) {
        withContext(Dispatchers.Main) { showImportError(context, error) }
        return
    }
    // Main-thread state updates begin only after use has closed both streams.
    try {
        withContext(Dispatchers.Main) {
            finishImport(
                context, name, dest, highlightPath, scope,
                fileManager, isLoading, loadError, currentDir,
                items, selectMode, selectedPaths
            )
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showImportError(context, e) }
    }
}
