/*
 * Deletes a character's files off the main thread, then calls onDismiss and shows a short
 * confirmation toast.
 */
package com.priveren.app.console.pages

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Delete files and show confirmation toast
 */
internal suspend fun charDetailDeleteAndToast(onDismiss: () -> Unit, ctx: Context, char: CharCardInfo) {
    withContext(Dispatchers.IO) { charDetailDeleteFiles(ctx, char) }
    // Runs only after withContext returns, once the deletion has finished.
    onDismiss()
    android.widget.Toast.makeText(ctx, "已删除「${char.name}」及相关数据", android.widget.Toast.LENGTH_SHORT).show()
}
