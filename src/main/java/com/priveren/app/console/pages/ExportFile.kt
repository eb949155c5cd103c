/*
 * Copies the item's file to the chosen Uri off the main thread, then clears the pending export
 * target.
 */
package com.priveren.app.console.pages

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.priveren.app.console.FileItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportFile(
    context: Context, uri: Uri, item: FileItem,
    exportTarget: MutableState<FileItem?>
) {
    withContext(Dispatchers.IO) { exportFileData(context, uri, item) }
    // Cleared after exportFileData returns, whether or not the copy failed.
    exportTarget.value = null
}
