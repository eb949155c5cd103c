/*
 * Installs the extension from its githubUrl into coreDir. On success it refreshes the list and
 * records the old and new versions, and on failure it shows a toast.
 */
package com.priveren.app.console.pages

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

suspend fun installAndRefreshExtension(
    ctx: android.content.Context,
    target: ExtensionInfo,
    coreDir: File,
    oldVer: String,
    newVer: String,
    scope: CoroutineScope,
    extensions: MutableState<List<ExtensionInfo>>,
    updateResultOld: MutableState<String>,
    updateResultNew: MutableState<String>,
    showUpdateResult: MutableState<Boolean>
) {
    val result = installExtension(ctx, target.githubUrl, coreDir)
    result.fold(
        onSuccess = {
            refreshExtensions(scope, coreDir, extensions)
            updateResultOld.value = oldVer
            updateResultNew.value = newVer
            showUpdateResult.value = true
        },
        onFailure = {
            android.widget.Toast.makeText(ctx, "更新失败: ${it.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    )
}
