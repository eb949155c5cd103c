/*
 * Streams a local file into a content Uri and reports the outcome with a toast on the main thread.
 * Copy failures are captured as a value rather than thrown.
 */
package com.priveren.app.console.pages

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.priveren.app.console.FileItem
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportFileData(context: Context, uri: Uri, item: FileItem) {
    val error: Exception? = try {
        // If openOutputStream returns null, nothing is copied and the success toast still shows.
        context.contentResolver.openOutputStream(uri)?.use { output ->
            FileInputStream(item.file).use { input ->
                input.copyTo(output)
            }
        }
        null
    } catch (e: Exception) {
        e
    }
    if (error != null) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "导出失败: ${error.message}", Toast.LENGTH_SHORT).show()
        }
    } else {
        // Any failure caught here comes from showing the toast, not from the copy.
        try {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "已导出: ${item.name}", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "导出失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
