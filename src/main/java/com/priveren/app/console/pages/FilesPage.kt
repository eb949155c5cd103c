/*
 * Browses, edits, imports, exports and unzips files inside the app's core folder. FilesPage keeps
 * the current folder, the listing, the selection and the dialog state in remembered MutableStates,
 * which the helpers below receive and update. refreshFiles is the one path that relists a folder,
 * and it also ends selection mode. Text files open in VirtualizedEditor, whose line edits can go
 * through editorValueChange and focusChange. SyntaxHighlightTransform colours them with regex
 * rules chosen by extension. Picker results come back through MainActivity.startForResult, and the
 * finish and error helpers at the end set messages, the highlight and the relisting.
 */
package com.priveren.app.console.pages

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.text.format.Formatter
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priveren.app.MainActivity
import com.priveren.app.console.FileItem
import com.priveren.app.console.FileManager
import com.priveren.app.util.AssetExtractor
import java.io.File
import java.util.zip.ZipEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Accent marks highlights and actions. Muted is for secondary text such as sizes and the
 * empty-folder note.
 */
private val Accent = Color(0xFFD4A853)
private val Muted = Color(0xFF888888)

/** Files the text viewer opens. */
private val textExtensions = setOf("json", "js", "css", "html", "md", "yaml", "yml", "txt")

/**
 * A non-null exportTarget means an export is pending, which disables the export button. A non-null
 * decompressTarget shows the unzip dialog. A non-null editing replaces the whole page with the
 * editor.
 */
@Composable
internal fun FilesPage() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val fm = remember { FileManager() }
    val core = remember { AssetExtractor.getCoreDir(ctx) }
    val currentDir = remember { mutableStateOf(core) }
    val items = remember { mutableStateOf(emptyList<FileItem>()) }
    val isLoading = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val selectMode = remember { mutableStateOf(false) }
    val selectedPaths = remember { mutableStateOf(emptySet<String>()) }
    val highlightPath = remember { mutableStateOf<String?>(null) }
    val actionError = remember { mutableStateOf<String?>(null) }
    val isDecompressing = remember { mutableStateOf(false) }
    val decompressPhase = remember { mutableStateOf("") }
    val decompressTarget = remember { mutableStateOf<FileItem?>(null) }
    val decompressOverwrite = remember { mutableStateOf(false) }
    val exportTarget = remember { mutableStateOf<FileItem?>(null) }
    var editing by remember { mutableStateOf<FileItem?>(null) }

    // Every relist goes through refreshFiles, so any refresh also clears the selection.
    fun refresh() = refreshFiles(scope, fm, isLoading, loadError, currentDir, items, selectMode, selectedPaths)
    // The page never leaves the core folder, whatever links inside it point at.
    fun open(dir: File) {
        // Canonical paths resolve symlinks and .. before comparing, and Path.startsWith compares
        // whole components, so core2 does not count as inside core.
        if (!dir.canonicalFile.toPath().startsWith(core.canonicalFile.toPath())) return
        // Moving to another folder drops the import highlight.
        currentDir.value = dir; highlightPath.value = null; refresh()
    }
    LaunchedEffect(Unit) { refresh() }

    // While a file is being edited, the editor is the whole page. The early return skips the
    // browser, and the callback that clears editing brings the browser back.
    editing?.let { VirtualizedEditor(it, fm, Accent) { editing = null }; return }

    // Any document type can be imported, and the copy runs on IO.
    fun pickImport() = (ctx as MainActivity).startForResult(
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
    ) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            // The copy keeps the picked document's name, or imported when none is found. Picking
            // notes.txt while in data gives core/data/notes.txt.
            val name = displayName(ctx, uri) ?: "imported"
            importFile(ctx, uri, File(currentDir.value, name), name, highlightPath, scope, fm,
                isLoading, loadError, currentDir, items, selectMode, selectedPaths)
        }
    }
    fun export(item: FileItem) {
        // Set before the picker opens so a second export cannot start. A null uri clears it;
        // otherwise exportFile receives it.
        exportTarget.value = item
        (ctx as MainActivity).startForResult(
            Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_TITLE, item.name),
        ) { uri -> if (uri == null) exportTarget.value = null else scope.launch { exportFile(ctx, uri, item, exportTarget) } }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Disabled at the core folder, and open refuses to go higher anyway.
            TextButton(onClick = { currentDir.value.parentFile?.let(::open) }, enabled = currentDir.value != core) { Text("上级") }
            // Shows the path below core: core itself reads /, and core/data/backups reads
            // /data/backups.
            Text("/" + currentDir.value.relativeTo(core).path, Modifier.weight(1f), fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            TextButton(onClick = ::pickImport) { Text("导入", color = Accent) }
            // Entering or leaving selection mode always starts from an empty selection.
            TextButton(onClick = { selectMode.value = !selectMode.value; selectedPaths.value = emptySet() }) {
                Text(if (selectMode.value) "完成" else "选择", color = Accent)
            }
        }
        if (selectMode.value) Row(verticalAlignment = Alignment.CenterVertically) {
            Text("已选 ${selectedPaths.value.size} 项", Modifier.weight(1f).padding(start = 12.dp), fontSize = 13.sp)
            // Export needs exactly one selected entry that is a file. Two files, or a single
            // folder, give null and disable the button, so one!! only runs when one is set.
            val one = items.value.filter { it.file.path in selectedPaths.value }.singleOrNull()?.takeIf { it.file.isFile }
            TextButton(onClick = { export(one!!) }, enabled = one != null && exportTarget.value == null) { Text("导出") }
        }
        val list = items.value
        // Loading takes precedence over an error, and an error over an empty listing.
        when {
            isLoading.value -> CircularProgressIndicator(Modifier.padding(16.dp), color = Accent)
            loadError.value != null -> Text(loadError.value!!, Modifier.padding(12.dp), color = TavernError)
            list.isEmpty() -> Text("空文件夹", Modifier.padding(12.dp), color = Muted)
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by file path, with IndexKey of the index when keyAt returns null.
                val keyAt = ItemKeyAt({ (it as FileItem).file.path }, list)
                items(list.size, key = { keyAt(it) ?: IndexKey(it) }, contentType = ItemContentTypeAt(NoContentType, list)) { i ->
                    val item = list[i]
                    val isDir = item.file.isDirectory
                    val selected = item.file.path in selectedPaths.value
                    // The selection is a set of path strings, and toggling adds or removes this
                    // row's path.
                    val toggle = {
                        selectedPaths.value = if (selected) selectedPaths.value - item.file.path else selectedPaths.value + item.file.path
                    }
                    Row(
                        Modifier.fillMaxWidth()
                            .background(if (item.file.path == highlightPath.value) Accent.copy(alpha = 0.2f) else Color.Transparent)
                            .clickable {
                                // In selection mode a tap only toggles. Otherwise folders open,
                                // text files open the editor, and zips open the unzip dialog with
                                // overwrite unchecked; any other file ignores the tap.
                                when {
                                    selectMode.value -> toggle()
                                    isDir -> open(item.file)
                                    item.extension.lowercase() in textExtensions -> editing = item
                                    item.extension.equals("zip", true) -> {
                                        decompressOverwrite.value = false; decompressTarget.value = item
                                    }
                                }
                            }
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The checkbox uses the same toggle as the row, through
                        // FileRowClickHandler.
                        if (selectMode.value) Checkbox(selected, FileRowClickHandler(toggle))
                        Column(Modifier.weight(1f)) {
                            Text(item.name, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Folders show a label instead of a size. Files show their length
                            // formatted for the device's locale.
                            Text(if (isDir) "文件夹" else Formatter.formatShortFileSize(ctx, item.file.length()),
                                fontSize = 11.sp, color = Muted)
                        }
                    }
                }
            }
        }
    }

    // The dialog has three states: an error from the last attempt, a running extraction with its
    // phase text, or the prompt with the overwrite choice.
    decompressTarget.value?.let { zip ->
        val failed = actionError.value
        val busy = isDecompressing.value
        // Closing also clears any error, so the next zip opens on a fresh prompt.
        val close = { decompressTarget.value = null; actionError.value = null }
        // Extracts next to the zip into a folder named after its base name, so photos.zip unpacks
        // into photos/.
        val target = File(zip.file.parentFile, zip.file.nameWithoutExtension)
        AlertDialog(
            onDismissRequest = { if (!busy) close() },
            title = { Text("解压 ${zip.name}") },
            text = {
                when {
                    // After a failure the confirm button is hidden and the dismiss button reads
                    // 确定.
                    failed != null -> Text(failed, color = TavernError)
                    busy -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = Accent, strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(decompressPhase.value)
                    }
                    else -> Column {
                        Text("解压到文件夹 ${target.name}/")
                        Row(Modifier.toggleable(decompressOverwrite.value) { decompressOverwrite.value = it },
                            verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(decompressOverwrite.value, null)
                            Text("覆盖已有文件")
                        }
                    }
                }
            },
            confirmButton = {
                if (failed == null) TextButton(
                    onClick = ExtractZipAction(scope, actionError, isDecompressing, decompressPhase, target, zip,
                        decompressOverwrite, ctx, decompressTarget, fm, isLoading, loadError, currentDir, items,
                        selectMode, selectedPaths),
                    enabled = !busy,
                ) { Text("解压") }
            },
            dismissButton = { TextButton(onClick = close, enabled = !busy) { Text(if (failed != null) "确定" else "取消") } },
        )
    }
}

/** Lists the current folder again; the selection ends. */
private fun refreshFiles(
    scope: CoroutineScope, fm: FileManager, isLoading: MutableState<Boolean>, loadError: MutableState<String?>,
    currentDir: MutableState<File>, items: MutableState<List<FileItem>>,
    selectMode: MutableState<Boolean>, selectedPaths: MutableState<Set<String>>,
) {
    // The selection ends before relisting, since the selected paths belong to the old listing.
    selectMode.value = false; selectedPaths.value = emptySet()
    isLoading.value = true; loadError.value = null
    // On failure the listing empties and the error text takes its place. isLoading is cleared in
    // either case.
    scope.launch(Dispatchers.Main) {
        runCatching { fm.list(currentDir.value) }
            .onSuccess { items.value = it }
            .onFailure { items.value = emptyList(); loadError.value = "加载失败: ${it.message}" }
        isLoading.value = false
    }
}

/** The picked document's name, without any folder or volume part; null when it has none. */
internal fun displayName(ctx: Context, uri: Uri): String? =
    (runCatching {
        // Asks the provider for the display name. A failed query or an empty cursor falls back to
        // the uri's last path segment after any colon: primary:Download/a.zip gives
        // Download/a.zip. The final slash step then leaves a.zip, and a blank result becomes null.
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast(':'))?.substringAfterLast('/')?.takeIf { it.isNotBlank() }

/**
 * STR matches a double- or single-quoted string in which a backslash escapes the next character.
 * NUM matches an optional minus and digits with an optional fraction, such as -3.5. The colours
 * are ARGB values.
 */
private const val STR = """"(?:[^"\\]|\\.)*"|'(?:[^'\\]|\\.)*'"""
private const val NUM = """-?\b\d+(?:\.\d+)?"""
private const val COMMENT = 0xFF8A8A8A
private const val STRING = 0xFF2E7D32
private const val KEY = 0xFF1565C0
private const val KEYWORD = 0xFF8E24AA
private const val NUMBER = 0xFFC2185B

/** One pattern of alternatives, each a capture group, and the colour of each group. */
private fun rules(vararg r: Pair<String, Long>) =
    Regex(r.joinToString("|") { "(${it.first})" }, RegexOption.MULTILINE) to r.map { Color(it.second) }

/**
 * rules wraps each alternative in one capturing group, so group n+1 maps to colour n. That is why
 * every pattern uses only (?:...) groups, and an alternative listed earlier wins at the same
 * start. In YAML, strings come before comments, so a # inside quotes stays part of the string. A #
 * starts a comment only at a line start or after whitespace, so a#b is not one.
 */
private val yamlRules = rules(STR to STRING, """(?:^|\s)#.*""" to COMMENT, """[\w.-]+(?=\s*:(?:\s|$))""" to KEY,
    """\b(?:true|false|null|yes|no)\b""" to KEYWORD, NUM to NUMBER)
/**
 * JSON keys are strings followed by a colon, listed before plain strings so they get the key
 * colour. Without DOT_ALL, JS and CSS block comments and HTML comments are found only within one
 * line. A CSS name followed by a colon counts as a property only when no { follows on that line,
 * so a:hover { is not coloured as a key.
 */
private val highlightRules = mapOf(
    "json" to rules(""""(?:[^"\\]|\\.)*"(?=\s*:)""" to KEY, STR to STRING, NUM to NUMBER,
        """\b(?:true|false|null)\b""" to KEYWORD),
    "js" to rules("""//.*|/\*.*?\*/""" to COMMENT, STR + """|`(?:[^`\\]|\\.)*`""" to STRING,
        """\b(?:const|let|var|function|return|if|else|for|while|do|switch|case|break|continue|new|class|extends|""" +
            """import|export|from|default|async|await|try|catch|finally|throw|typeof|instanceof|in|of|this|null|""" +
            """undefined|true|false)\b""" to KEYWORD, NUM to NUMBER),
    "css" to rules("""/\*.*?\*/""" to COMMENT, STR to STRING, """@[\w-]+""" to KEYWORD,
        """#[0-9a-fA-F]{3,8}\b|-?\b\d+(?:\.\d+)?(?:px|em|rem|%|vh|vw|ms|s)?""" to NUMBER,
        """[\w-]+(?=\s*:[^{]*$)""" to KEY, """[.#][\w-]+""" to KEYWORD),
    "html" to rules("""<!--.*?-->""" to COMMENT, """</?[\w-]+|/?>""" to KEYWORD, """[\w-]+(?==)""" to KEY, STR to STRING),
    "md" to rules("""^#{1,6}\s.*""" to KEYWORD, """`[^`]+`""" to STRING, """\*\*[^*]+\*\*|__[^_]+__""" to KEY,
        """\[[^\]]*]\([^)]*\)""" to NUMBER, """^\s*(?:[-*+]|\d+\.)\s""" to COMMENT),
    "yaml" to yamlRules, "yml" to yamlRules,
)

/** Highlights a text file's lines by its extension. */
class SyntaxHighlightTransform(private val extension: String) : VisualTransformation {
    // Extensions are matched case-insensitively. An extension with no rules leaves the text
    // unstyled.
    private val rules = highlightRules[extension.lowercase()]

    override fun filter(text: AnnotatedString): TransformedText {
        val (pattern, colors) = rules ?: return TransformedText(text, OffsetMapping.Identity)
        val out = AnnotatedString.Builder(text)
        // Matching runs over the whole text at once; MULTILINE lets ^ and $ anchor at each line.
        for (m in pattern.findAll(text.text)) {
            // A zero-length match would give an empty span, so it is skipped.
            if (m.range.isEmpty()) continue
            // The first non-null group shows which alternative matched, and so which colour
            // applies.
            val group = colors.indices.first { m.groups[it + 1] != null }
            // range.last is inclusive, so one is added to get the exclusive end.
            out.addStyle(SpanStyle(color = colors[group]), m.range.first, m.range.last + 1)
        }
        // Only styles are added and no characters change, so offsets map one to one.
        return TransformedText(out.toAnnotatedString(), OffsetMapping.Identity)
    }
}

/**
 * Shows the exception's message in a short toast.
 */
internal fun showImportError(ctx: Context, e: Exception) {
    Toast.makeText(ctx, "导入失败: ${e.message}", Toast.LENGTH_SHORT).show()
}

/**
 * The imported file's path is highlighted before relisting. refreshFiles leaves the highlight
 * alone, so the new row stays marked until another folder is opened.
 */
internal fun finishImport(
    ctx: Context, name: String, dest: File, highlightPath: MutableState<String?>, scope: CoroutineScope,
    fm: FileManager, isLoading: MutableState<Boolean>, loadError: MutableState<String?>,
    currentDir: MutableState<File>, items: MutableState<List<FileItem>>,
    selectMode: MutableState<Boolean>, selectedPaths: MutableState<Set<String>>,
) {
    highlightPath.value = dest.path
    Toast.makeText(ctx, "已导入: $name", Toast.LENGTH_SHORT).show()
    refreshFiles(scope, fm, isLoading, loadError, currentDir, items, selectMode, selectedPaths)
}

/**
 * Clears the busy flag and closes the dialog, then shows a toast and relists the folder so the
 * extracted folder appears.
 */
internal fun finishExtract(
    ctx: Context, isDecompressing: MutableState<Boolean>, decompressTarget: MutableState<FileItem?>, scope: CoroutineScope,
    fm: FileManager, isLoading: MutableState<Boolean>, loadError: MutableState<String?>,
    currentDir: MutableState<File>, items: MutableState<List<FileItem>>,
    selectMode: MutableState<Boolean>, selectedPaths: MutableState<Set<String>>,
) {
    isDecompressing.value = false
    decompressTarget.value = null
    Toast.makeText(ctx, "解压完成", Toast.LENGTH_SHORT).show()
    refreshFiles(scope, fm, isLoading, loadError, currentDir, items, selectMode, selectedPaths)
}

/**
 * decompressTarget stays set, so the dialog remains open and shows the message.
 */
internal fun showExtractError(e: Exception, actionError: MutableState<String?>, isDecompressing: MutableState<Boolean>) {
    actionError.value = "解压失败: ${e.message}"
    isDecompressing.value = false
}

/**
 * Only the message is set and names the refused entry; the busy flag is left as it is.
 */
internal fun reportZipSlip(entry: ZipEntry, actionError: MutableState<String?>) {
    actionError.value = "已拒绝越出目标文件夹的条目: ${entry.name}"
}

/**
 * Phase text beside the spinner, e.g. 解压中... 已处理 12 项 after twelve entries.
 */
internal fun updateDecompressProgress(done: Int, decompressPhase: MutableState<String>) {
    decompressPhase.value = "解压中... 已处理 $done 项"
}

/** One line's edit, by the editor's own line rules: a newline splits the line, emptying it joins it to the one above. */
internal fun editorValueChange(
    idx: Int,
    undoStack: SnapshotStateList<Pair<List<String>, List<TextFieldValue>>>,
    redoStack: SnapshotStateList<Pair<List<String>, List<TextFieldValue>>>,
    lazyLines: MutableState<List<String>>, lazyFields: MutableState<List<TextFieldValue>>,
    lazyFocusedIdx: MutableIntState,
): (TextFieldValue) -> Unit = { newVal ->
    undoStack.add(lazyLines.value.toList() to lazyFields.value.toList())
    if (undoStack.size > 100) undoStack.removeAt(0)
    redoStack.clear()
    val t = newVal.text
    val nl = t.indexOf('\n')
    val lines = lazyLines.value.toMutableList()
    val fields = lazyFields.value.toMutableList()
    if (nl >= 0) {
        // By now the pre-edit lines and fields are copied onto undoStack, with the oldest dropped
        // past 100, and redo is cleared. Only the first newline splits. Enter after he in hello
        // gives he\nllo with the cursor at 3, so this line becomes he and a new line llo follows.
        // The new line's cursor sits at 3 - 2 - 1 = 0, clamped to its length.
        val b = t.substring(0, nl)
        val a = t.substring(nl + 1)
        lines[idx] = b; lines.add(idx + 1, a)
        // The first half keeps its cursor at its end, and focus moves to the new line.
        fields[idx] = TextFieldValue(b, TextRange(b.length))
        fields.add(idx + 1, TextFieldValue(a, TextRange((newVal.selection.start - nl - 1).coerceIn(0, a.length))))
        lazyFocusedIdx.intValue = idx + 1
    } else if (t.isEmpty() && idx > 0) {
        // Emptying any line but the first removes it and moves focus and cursor to the end of the
        // line above. The first line can be emptied in place.
        val merged = lines[idx - 1] + lines.getOrElse(idx) { "" }
        lines[idx - 1] = merged; lines.removeAt(idx)
        fields[idx - 1] = TextFieldValue(merged, TextRange(merged.length)); fields.removeAt(idx)
        lazyFocusedIdx.intValue = idx - 1
    } else {
        // Any other edit replaces just this line and keeps the field's own selection.
        lines[idx] = t
        fields[idx] = newVal
    }
    lazyLines.value = lines
    lazyFields.value = fields
}

/**
 * Records the focused line. Losing focus leaves the index unchanged, so it still names the last
 * focused line.
 */
internal fun focusChange(idx: Int, lazyFocusedIdx: MutableIntState): (FocusState) -> Unit =
    { if (it.isFocused) lazyFocusedIdx.intValue = idx }
