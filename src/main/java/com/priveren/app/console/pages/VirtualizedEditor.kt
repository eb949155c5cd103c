/*
 * Loads one file's text through FileManager and shows it either as a read-only, syntax-highlighted
 * list of lines or as a list of per-line editable fields, both drawn lazily by a LazyColumn. Text
 * flows from fm.readText into txt and original; turning on edit mode splits txt into lazyLines
 * (plain strings) and lazyFields (TextFieldValue with cursor), which handleLine keeps
 * index-aligned and which undo/redo store as pairs. Saving joins lazyLines with '\n', writes them
 * with fm.writeText and, on success, copies the text into original, so hasChanges becomes false. A
 * two-finger gesture scales the font, and an AlertDialog guards leaving edit mode with unsaved
 * changes.
 */
package com.priveren.app.console.pages

import android.widget.Toast

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.priveren.app.R
import com.priveren.app.console.FileItem
import com.priveren.app.console.FileManager

import kotlinx.coroutines.launch

/**
 * 虚拟化文件编辑器 — 只读/编辑双模式，懒加载 + 双指缩放。
 *
 *   - LazyColumn 只渲染可见行
 *   - 双指缩放调节字号
 *   - 编辑模式下逐行编辑，保存写入磁盘
 */
@Composable
internal fun VirtualizedEditor(
    item: FileItem, fm: FileManager, accent: Color, onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val density = LocalDensity.current
    val onSurface = Color(0xFF1A1A1A)
    val muted = Color(0xFF888888)

    // txt is the text shown in read-only mode, and original is the last loaded or saved content;
    // hasChanges compares against original to decide whether the file is dirty.
    var txt by remember { mutableStateOf("") }
    var original by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }
    var showExitDialog by remember { mutableStateOf(false) }
    // Tells the exit dialog what its buttons lead to: "close" calls onClose, while "preview" only
    // drops back to read-only mode.
    var exitReason by remember { mutableStateOf("close") } // "close" | "preview"

    // ── 字号缩放 ──
    var fontScale by remember { mutableFloatStateOf(1f) }
    // Base size of 13sp times the zoom factor, so fontScale 2 gives 26sp; remember(fontScale)
    // recomputes it only when the scale changes.
    val fontSizeSp = remember(fontScale) { (13f * fontScale).sp }
    // Line height is 1.54 times the font size: at scale 1 that is 13 × 1.54 = 20.02sp.
    val lineHeightSp = remember(fontScale) { (13f * fontScale * 1.54f).sp }
    // lineH is the minimum row height in dp, while lineHPx is the same height in whole pixels and
    // sets the scroll offset when a line gains focus.
    val lineH = with(density) { lineHeightSp.toDp() }
    val lineHPx = with(density) { lineHeightSp.toPx().toInt() }

    // ── 模式切换 ──
    var editMode by remember { mutableStateOf(false) }

    // ── LazyColumn 编辑引用 ──
    var lazyLines by remember { mutableStateOf<List<String>>(emptyList()) }
    // Index-aligned with lazyLines: entry i holds line i's text plus its selection, and every
    // update below replaces both lists together so the two sizes stay equal.
    var lazyFields by remember { mutableStateOf<List<TextFieldValue>>(emptyList()) }
    // -1 means no line has focus; the LaunchedEffect keyed on this value scrolls and refocuses
    // whenever it changes.
    var lazyFocusedIdx by remember { mutableIntStateOf(-1) }
    // Plain map, not Compose state, from row index to the FocusRequester attached to that row;
    // rows add an entry the first time they compose, and entries are never removed.
    val lazyFocusReq = remember { mutableMapOf<Int, FocusRequester>() }
    val lazyListState = rememberLazyListState()
    // Each entry is a full copy of both lists, so one undo step restores the text and the cursors
    // together; the stack is capped at 100 entries.
    val undoStack = remember { mutableStateListOf<Pair<List<String>, List<TextFieldValue>>>() }
    val redoStack = remember { mutableStateListOf<Pair<List<String>, List<TextFieldValue>>>() }

    // ── swipe back 安全 ──
    val hasChanges = if (editMode) lazyLines.joinToString("\n") != original
                     else txt != original
    // While enabled, back asks for confirmation only when editing with unsaved changes, as the
    // close button does; with enabled = false this handler does not intercept back.
    BackHandler(enabled = false) {
        if (hasChanges && editMode) {
            exitReason = "close"
            showExitDialog = true
        } else {
            onClose()
        }
    }

    val extension = item.extension
    // Built again only when the extension changes, and used as the visualTransformation of the
    // read-only rows.
    val highlighter = remember(extension) { SyntaxHighlightTransform(extension) }

    // ── 加载 ──
    LaunchedEffect(item) {
        // On failure, the error message becomes txt while original stays empty, so the read-only
        // comparison in hasChanges reports a change.
        fm.readText(item.file).fold(
            onSuccess = { content -> txt = content; original = content },
            onFailure = { e -> txt = "读取失败: ${e.message}" },
        )
        // Cleared after either outcome, so the spinner always gives way to content once the read
        // finishes.
        loading = false
    }

    // ── 初始化编辑行（仅切模式时执行）──
    LaunchedEffect(editMode) {
        if (editMode) {
            // split keeps a trailing empty piece: "a\nb\n" gives ["a","b",""], so
            // joinToString("\n") at save time rebuilds the exact text, including the final
            // newline.
            val lines = txt.split('\n')
            lazyLines = lines
            lazyFields = lines.map { TextFieldValue(it) }
        }
    }

    // ── 光标焦点跟随 ──
    LaunchedEffect(lazyFocusedIdx) {
        // The range check skips the -1 "no focus" value and any index left stale after a merge
        // removed a line.
        if (lazyFocusedIdx in lazyLines.indices) {
            // Passes minus eight line heights as the offset so that lines above the focused one
            // stay in view; with lineHPx 20 that is -160 px.
            lazyListState.animateScrollToItem(lazyFocusedIdx, -lineHPx * 8)
            // Focus is requested only if the row has already composed and registered its
            // requester; otherwise nothing happens.
            lazyFocusReq[lazyFocusedIdx]?.requestFocus()
        }
    }

    // ══════════════════════════ 辅助函数 ══════════════════════════

    fun snapshotUndo() {
        // Copies the current lists before an edit is applied; a new edit empties the redo stack,
        // because the redo history no longer follows from the current state.
        undoStack.add(lazyLines.toList() to lazyFields.toList())
        // Drops the oldest snapshot, so at most 100 undo steps are kept.
        if (undoStack.size > 100) undoStack.removeAt(0)
        redoStack.clear()
    }
    // Pushes the current state onto redo, then restores the most recent undo snapshot; it does
    // nothing when the stack is empty.
    fun doUndo() {
        if (undoStack.isEmpty()) return
        redoStack.add(lazyLines.toList() to lazyFields.toList())
        val (prevLines, prevFields) = undoStack.removeAt(undoStack.lastIndex)
        lazyLines = prevLines.toMutableList()
        lazyFields = prevFields.toMutableList()
    }
    // Mirror of doUndo: the current state goes back onto undo before the redo snapshot is applied.
    fun doRedo() {
        if (redoStack.isEmpty()) return
        undoStack.add(lazyLines.toList() to lazyFields.toList())
        val (nextLines, nextFields) = redoStack.removeAt(redoStack.lastIndex)
        lazyLines = nextLines.toMutableList()
        lazyFields = nextFields.toMutableList()
    }
    // Called for every onValueChange of a row, including changes that only move the cursor, so
    // each call also records an undo snapshot.
    fun handleLine(idx: Int, newVal: TextFieldValue) {
        snapshotUndo()
        // Pressing Enter shows up as a '\n' inside a single line's value; only the first newline
        // is split, so any later newlines stay inside the second part.
        val t = newVal.text; val nl = t.indexOf('\n')
        if (nl >= 0) {
            val b = t.substring(0, nl); val a = t.substring(nl + 1)
            // Cursor offset in the new second line: for "abc\ndef" with the cursor at 4, nl is 3
            // and sa is 4 - 3 - 1 = 0, which puts the cursor at the start of "def".
            val sa = newVal.selection.start - nl - 1
            lazyLines = lazyLines.toMutableList().apply { set(idx, b); add(idx + 1, a) }
            lazyFields = lazyFields.toMutableList().apply {
                set(idx, TextFieldValue(b, TextRange(b.length)))
                add(idx + 1, TextFieldValue(a, TextRange(sa.coerceIn(0, a.length))))
            }
            // Moving the focus index triggers the scroll-and-focus effect for the newly inserted
            // line.
            lazyFocusedIdx = idx + 1
        } else if (t.isEmpty() && idx > 0) {
            // A line emptied below the first row is joined to the line above, using the text
            // lazyLines held for idx before this change.
            val merged = lazyLines[idx - 1] + lazyLines.getOrElse(idx) { "" }
            lazyLines = lazyLines.toMutableList().apply { set(idx - 1, merged); removeAt(idx) }
            lazyFields = lazyFields.toMutableList().apply {
                set(idx - 1, TextFieldValue(merged, TextRange(lazyLines[idx - 1].length)))
                removeAt(idx)
            }
            // Focus moves up to the row that absorbed the removed line.
            lazyFocusedIdx = idx - 1
        } else {
            // Any other edit stores the new text and keeps the incoming selection unchanged.
            lazyLines = lazyLines.toMutableList().apply { set(idx, t) }
            lazyFields = lazyFields.toMutableList().apply { set(idx, newVal) }
        }
    }
    fun onZoom(zoom: Float) {
        // Scales multiplicatively and then clamps: at 2.8 a pinch of 1.2 gives 3.36, which is cut
        // to 3.0.
        fontScale = (fontScale * zoom).coerceIn(0.5f, 3.0f)
    }

    // ══════════════════════════ UI ══════════════════════════

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFAFAFA))
            .statusBarsPadding()
            .pointerInput(Unit) {
                // Handles one gesture per loop: single-pointer events are skipped, and the inner
                // loop ends once every pointer is lifted.
                awaitEachGesture {
                    do {
                        val event = awaitPointerEvent()
                        val multiTouch = event.changes.size >= 2
                        if (!multiTouch) continue
                        val zoom = event.calculateZoom()
                        val pan = event.calculatePan()
                        // A pan of more than 8 px also counts, so onZoom runs with a zoom close to
                        // 1 and the scale barely moves.
                        if (kotlin.math.abs(zoom - 1f) > 0.01f ||
                            kotlin.math.abs(pan.x) > 8 ||
                            kotlin.math.abs(pan.y) > 8) {
                            onZoom(zoom)
                            // 不消耗手势，让子组件（LazyColumn）处理 pan 滚动
                        }
                    } while (!event.changes.all { !it.pressed })
                }
            },
    ) {
        Column(Modifier.fillMaxSize()) {
            // ═══════════ 顶部栏 ═══════════
            Surface(color = Color.White, shadowElevation = 1.dp) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // ← 关闭
                    TextButton(
                        onClick = {
                            if (hasChanges && editMode) { exitReason = "close"; showExitDialog = true } else onClose()
                        },
                        enabled = !saving,
                        contentPadding = PaddingValues(horizontal = 6.dp),
                    ) {
                        Icon(ImageVector.vectorResource(R.drawable.ic_arrow_back_line), null, Modifier.size(20.dp), tint = accent)
                        Text("返回", fontSize = 12.sp, color = accent)
                    }
                    // 文件信息
                    Column(Modifier.weight(1f).padding(horizontal = 6.dp)) {
                        Text(item.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            color = Color(0xFF1A1A1A), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                        val ext = item.extension.uppercase()
                        // In read-only mode the count is the number of '\n' characters plus one,
                        // which equals the number of rows lineStarts produces.
                        Text(
                            if (editMode) "UTF-8 · $ext · 编辑 · ${lazyLines.size}行"
                            else "UTF-8 · $ext · ${txt.count { it == '\n' } + 1}行",
                            fontSize = 10.sp, color = muted,
                        )
                    }

                    // ── 右侧按钮 ──
                    if (!editMode) {
                        // 只读态：编辑按钮（禁用）
                        TextButton(
                            onClick = { editMode = true },
                            enabled = false, // 禁用：只读编辑器
                            contentPadding = PaddingValues(horizontal = 8.dp),
                        ) {
                            Icon(ImageVector.vectorResource(R.drawable.ic_edit_2_line), null, Modifier.size(16.dp), tint = accent)
                            Spacer(Modifier.width(3.dp))
                            Text("编辑", fontSize = 12.sp, fontWeight = FontWeight.Medium, color = accent)
                        }
                    } else {
                        // 编辑态：撤销重做 + 取消 + 保存
                        if (hasChanges) {
                            Text("●", fontSize = 10.sp, color = accent, modifier = Modifier.padding(end = 4.dp))
                        }
                        // undoStack and redoStack are snapshot state lists, so these enabled flags
                        // and tints update as soon as entries are added or removed.
                        IconButton(onClick = ::doUndo, enabled = undoStack.isNotEmpty(), modifier = Modifier.size(34.dp)) {
                            Icon(ImageVector.vectorResource(R.drawable.ic_arrow_go_back_line), null,
                                Modifier.size(18.dp), tint = if (undoStack.isNotEmpty()) onSurface else muted)
                        }
                        IconButton(onClick = ::doRedo, enabled = redoStack.isNotEmpty(), modifier = Modifier.size(34.dp)) {
                            Icon(ImageVector.vectorResource(R.drawable.ic_arrow_go_forward_line), null,
                                Modifier.size(18.dp), tint = if (redoStack.isNotEmpty()) onSurface else muted)
                        }
                        TextButton(
                            onClick = {
                                if (hasChanges) { exitReason = "preview"; showExitDialog = true } else editMode = false
                            },
                            enabled = false, // 禁用
                            contentPadding = PaddingValues(horizontal = 6.dp),
                        ) { Text("取消", fontSize = 13.sp, color = muted) }
                        // The joined text is captured before launching, so the write gets the
                        // lines as they were at the moment of the tap.
                        TextButton(
                            onClick = {
                                // 保存 LazyColumn → txt + disk
                                val content = lazyLines.joinToString("\n")
                                scope.launch {
                                    saving = true; saveError = null
                                    runCatching { fm.writeText(item.file, content) }
                                        .onSuccess {
                                            // After a successful write, txt and original take the
                                            // joined lines, so hasChanges becomes false and the
                                            // button reads "已保存".
                                            txt = lazyLines.joinToString("\n")
                                            original = txt
                                            // Undo history is cleared after a save, so undo cannot
                                            // step back past the saved state.
                                            undoStack.clear(); redoStack.clear()
                                            Toast.makeText(ctx, "已保存", Toast.LENGTH_SHORT).show()
                                        }
                                        .onFailure { e -> saveError = "保存失败: ${e.message}" }
                                    // Reset after both success and failure, which re-enables the
                                    // back and save buttons.
                                    saving = false
                                }
                            },
                            enabled = hasChanges && !saving,
                            contentPadding = PaddingValues(horizontal = 8.dp),
                        ) {
                            if (saving) CircularProgressIndicator(modifier = Modifier.size(14.dp), color = muted, strokeWidth = 2.dp)
                            else Text(if (hasChanges) "保存" else "已保存", fontSize = 13.sp,
                                color = if (hasChanges) Color.Unspecified else muted)
                        }
                    }
                }
            }
            // The error message stays visible until the next save attempt clears it.
            saveError?.let {
                Text(it, color = Color(0xFFCC4455), fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
            }

            // ═══════════ 主内容区 ═══════════
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), color = accent)
                }
            } else if (editMode) {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    state = lazyListState,
                ) {
                    // Keys depend only on the position ("l0", "l1", …), so after a split or merge
                    // a row's key follows its index, not its content.
                    items(lazyLines.size, key = { "l$it" }) { idx ->
                        val tv = lazyFields.getOrElse(idx) { TextFieldValue("") }
                        val req = lazyFocusReq.getOrPut(idx) { FocusRequester() }
                        Row(Modifier.heightIn(min = lineH), verticalAlignment = Alignment.Top) {
                            Text(
                                "${idx + 1}",
                                modifier = Modifier.width(52.dp).padding(top = 2.dp),
                                color = muted, fontSize = fontSizeSp,
                                lineHeight = lineHeightSp,
                                textAlign = TextAlign.End,
                            )
                            BasicTextField(
                                value = tv,
                                onValueChange = { newVal -> handleLine(idx, newVal) },
                                textStyle = TextStyle(color = onSurface, fontSize = fontSizeSp, lineHeight = lineHeightSp, fontFamily = FontFamily.Monospace),
                                cursorBrush = SolidColor(accent),
                                decorationBox = { inner ->
                                    Box(Modifier.padding(top = 2.dp)) { inner() }
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .focusRequester(req)
                                    .onFocusChanged { if (it.isFocused) lazyFocusedIdx = idx },
                            )
                        }
                    }
                }
            } else {
                // 只读模式：按行起始偏移切分，逐行高亮
                val lineStarts = remember(txt) {
                    // Offset of the start of each line: "ab\ncd" gives [0, 3]. remember(txt)
                    // rebuilds the list only when the text changes.
                    val s = mutableListOf(0)
                    for (i in txt.indices) if (txt[i] == '\n') s.add(i + 1)
                    s
                }
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                ) {
                    items(lineStarts.size, key = { "r$it" }) { idx ->
                        val start = lineStarts[idx]
                        // A line ends just before the next line's start, which drops its '\n', and
                        // the last line ends at txt.length; for "ab\ncd" row 0 is 0..2 = "ab".
                        // With a trailing newline, "ab\n" gives [0, 3], and row 1 is the empty
                        // substring(3, 3).
                        val end = if (idx + 1 < lineStarts.size) lineStarts[idx + 1] - 1 else txt.length
                        // A fresh value is built for each composition, with the cursor at the end
                        // of the line; since end is never below start, the coercion keeps it at 0
                        // or more.
                        val tv = TextFieldValue(txt.substring(start, end), TextRange((end - start).coerceAtLeast(0)))
                        Row(Modifier.heightIn(min = lineH), verticalAlignment = Alignment.Top) {
                            Text(
                                "${idx + 1}",
                                modifier = Modifier.width(52.dp).padding(top = 2.dp),
                                color = muted, fontSize = fontSizeSp,
                                lineHeight = lineHeightSp,
                                textAlign = TextAlign.End,
                            )
                            BasicTextField(
                                value = tv,
                                onValueChange = {},
                                readOnly = true,
                                textStyle = TextStyle(fontSize = fontSizeSp, lineHeight = lineHeightSp, fontFamily = FontFamily.Monospace),
                                visualTransformation = highlighter,
                                decorationBox = { inner ->
                                    Box(Modifier.padding(top = 2.dp)) { inner() }
                                },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
        }
    }

    // ═══════════ 退出确认对话框 ═══════════
    if (showExitDialog) {
        // "preview" means the dialog came from the cancel action in edit mode; any other reason
        // ends by calling onClose after saving or discarding.
        val isPreview = exitReason == "preview"
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showExitDialog = false
                    val content = lazyLines.joinToString("\n")
                    scope.launch {
                        saving = true; saveError = null
                        runCatching { fm.writeText(item.file, content) }
                            .onSuccess {
                                // On success the editor returns to read-only mode showing the
                                // saved text, and only a "close" exit goes on to close the editor.
                                txt = content; original = content; editMode = false
                                undoStack.clear(); redoStack.clear()
                                if (!isPreview) onClose()
                            }
                            .onFailure { e -> saveError = "保存失败: ${e.message}" }
                        // Runs after either outcome; on failure the dialog is already gone and
                        // saveError shows under the top bar.
                        saving = false
                    }
                }) {
                    Text(if (isPreview) "保存并预览👀" else "保存", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                }
            },
            dismissButton = {
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { showExitDialog = false }) {
                        Text("取消保存", fontSize = 14.sp, color = muted)
                    }
                    // Discarding from preview leaves edit mode without touching txt, so read-only
                    // mode shows the last saved text and hasChanges is false; lazyLines keep the
                    // edits until edit mode is entered again, when they are rebuilt from txt.
                    TextButton(onClick = {
                        showExitDialog = false
                        if (isPreview) editMode = false else onClose()
                    }) {
                        Text("不保存", fontSize = 14.sp, color = Color(0xFFE5484D), fontWeight = FontWeight.Bold)
                    }
                }
            },
            title = { Text("退出？", fontWeight = FontWeight.Bold) },
            text = { Text("你有未保存的修改，退出将丢失这些更改。", color = muted) },
            shape = RoundedCornerShape(16.dp),
            containerColor = Color.White,
        )
    }
}
