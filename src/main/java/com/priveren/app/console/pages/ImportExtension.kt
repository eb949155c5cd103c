/*
 * Installs an extension from a content URI into coreDir, then reports the outcome through Compose
 * state: a refreshed list and a toast on success, or an error message.
 */
package com.priveren.app.console.pages

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

suspend fun importExtension(
    ctx: Context,
    uri: Uri,
    coreDir: File,
    isInstalling: MutableState<Boolean>,
    scope: CoroutineScope,
    extensions: MutableState<List<ExtensionInfo>>,
    installError: MutableState<String>
) {
    val err = installExtension(ctx, uri.toString(), coreDir).exceptionOrNull()
    // Cleared before branching, so installing ends on both success and failure.
    isInstalling.value = false
    if (err == null) {
        refreshExtensions(scope, coreDir, extensions)
        Toast.makeText(ctx, "导入完成", Toast.LENGTH_SHORT).show()
    } else {
        // A null exception message falls back to a fixed text.
        installError.value = err.message ?: "导入失败"
    }
}
