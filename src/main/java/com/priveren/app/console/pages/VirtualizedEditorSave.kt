/*
 * Saves the editor by joining lazyLines with "\n" and writing them on the IO dispatcher through
 * FileManager.writeText. On success, txt and original both take the written text, so the editor no
 * longer differs from the saved state, and both undo and redo history are cleared. Preview mode
 * then leaves edit mode, and otherwise onClose runs. A failed write only stores its message in
 * saveError.
 */
package com.priveren.app.console.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue

import com.priveren.app.console.FileItem
import com.priveren.app.console.FileManager

import kotlin.Pair

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveEditor(
    saving: MutableState<Boolean>,
    lazyLines: MutableState<List<String>>,
    fm: FileManager,
    item: FileItem,
    undoStack: SnapshotStateList<Pair<List<String>, List<TextFieldValue>>>,
    redoStack: SnapshotStateList<Pair<List<String>, List<TextFieldValue>>>,
    isPreview: Boolean,
    onClose: () -> Unit,
    txt: MutableState<String>,
    original: MutableState<String>,
    editMode: MutableState<Boolean>,
    saveError: MutableState<String?>
) {
    saving.value = true
    val j = lazyLines.value.joinToString("\n")
    val result = withContext(Dispatchers.IO) { fm.writeText(item.file, j) }
    result.fold(
        onSuccess = {
            txt.value = j
            original.value = j
            undoStack.clear()
            redoStack.clear()
            if (isPreview) {
                editMode.value = false
            } else {
                onClose()
            }
        },
        onFailure = {
            saveError.value = it.message
        }
    )
    // Cleared once the write has settled, whether it succeeded or failed.
    saving.value = false
}
