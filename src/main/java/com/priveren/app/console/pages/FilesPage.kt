package com.priveren.app.console.pages

import androidx.compose.material3.Text
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.priveren.app.console.FileItem
import com.priveren.app.console.FileManager
import java.io.File
import java.util.zip.ZipEntry
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun FilesPage() {
    Text("Files")
}

/** Highlights a text file's lines by its extension. */
class SyntaxHighlightTransform(private val extension: String) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText = TODO("issue #7")
}

internal fun showImportError(ctx: Context, e: Exception): Unit = TODO("issue #7")

internal fun finishImport(
    ctx: Context, name: String, dest: File, highlightPath: MutableState<String?>, scope: CoroutineScope,
    fm: FileManager, isLoading: MutableState<Boolean>, loadError: MutableState<String?>,
    currentDir: MutableState<File>, items: MutableState<List<FileItem>>,
    selectMode: MutableState<Boolean>, selectedPaths: MutableState<Set<String>>,
): Unit = TODO("issue #7")

internal fun finishExtract(
    ctx: Context, isDecompressing: MutableState<Boolean>, decompressTarget: MutableState<FileItem?>, scope: CoroutineScope,
    fm: FileManager, isLoading: MutableState<Boolean>, loadError: MutableState<String?>,
    currentDir: MutableState<File>, items: MutableState<List<FileItem>>,
    selectMode: MutableState<Boolean>, selectedPaths: MutableState<Set<String>>,
): Unit = TODO("issue #7")

internal fun showExtractError(e: Exception, actionError: MutableState<String?>, isDecompressing: MutableState<Boolean>): Unit = TODO("issue #7")

internal fun reportZipSlip(entry: ZipEntry, actionError: MutableState<String?>): Unit = TODO("issue #7")

internal fun updateDecompressProgress(done: Int, decompressPhase: MutableState<String>): Unit = TODO("issue #7")

internal fun editorValueChange(
    idx: Int,
    undoStack: SnapshotStateList<Pair<List<String>, List<TextFieldValue>>>,
    redoStack: SnapshotStateList<Pair<List<String>, List<TextFieldValue>>>,
    lazyLines: MutableState<List<String>>, lazyFields: MutableState<List<TextFieldValue>>,
    lazyFocusedIdx: MutableIntState,
): (TextFieldValue) -> Unit = TODO("issue #7")

internal fun focusChange(idx: Int, lazyFocusedIdx: MutableIntState): (FocusState) -> Unit = TODO("issue #7")
