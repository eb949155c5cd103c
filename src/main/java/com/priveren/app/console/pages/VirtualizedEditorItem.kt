/*
 * Draws one row of a line-numbered editor inside a lazy list, with each row holding one line of
 * text. The class carries editor state shared with its owner: per-line field values and plain
 * strings, undo and redo stacks, the focused index and a map of focus requesters per index.
 * Content reads a line's value from that state for a given index. Edits and focus events go to
 * callbacks built by editorValueChange and focusChange, which receive the same state holders.
 */
package com.priveren.app.console.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * State holders are passed by reference, so every row created from one instance reads and writes
 * the same lists, stacks and focused index.
 */
internal class VirtualizedEditorItem(
    private val lazyFocusReq: MutableMap<Int, FocusRequester>,
    private val lineH: Dp,
    private val muted: Color,
    private val fontSizeSp: TextUnit,
    private val onSurface: Color,
    private val lineHeightSp: TextUnit,
    private val accent: Color,
    private val lazyFields: MutableState<List<TextFieldValue>>,
    private val lazyLines: MutableState<List<String>>,
    private val undoStack: SnapshotStateList<Pair<List<String>, List<TextFieldValue>>>,
    private val redoStack: SnapshotStateList<Pair<List<String>, List<TextFieldValue>>>,
    private val lazyFocusedIdx: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content(idx: Int) {
        // A requester is created the first time an index is shown and cached, so the same
        // FocusRequester is reused when the row scrolls out and back in.
        val req = lazyFocusReq.getOrPut(idx) { FocusRequester() }
        Row(
            Modifier.fillMaxWidth().height(lineH),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Line numbers are shown 1-based, so index 0 displays "1", right-aligned in a fixed
            // 36dp gutter.
            Text(
                text = (idx + 1).toString(),
                modifier = Modifier.width(36.dp).padding(end = 4.dp),
                color = muted, fontSize = fontSizeSp,
                fontFamily = FontFamily.Monospace, textAlign = TextAlign.End,
            )
            // A 1dp divider at 15% of the muted colour's alpha separates the gutter from the text.
            Box(Modifier.width(1.dp).fillMaxHeight().background(muted.copy(alpha = 0.15f)))
            Spacer(Modifier.width(6.dp))
            // The stored TextFieldValue is preferred because it keeps selection and composition;
            // for example, with 5 lines but 3 field values, idx 4 falls back to
            // TextFieldValue(lines[4]), and an index in neither list shows empty text.
            val tfv = if (idx in lazyFields.value.indices) lazyFields.value[idx]
            else TextFieldValue(if (idx in lazyLines.value.indices) lazyLines.value[idx] else "")
            // Keyed only on idx, so each index builds its change handler once and reuses it across
            // recompositions.
            val onChange = remember(idx) {
                editorValueChange(
                    idx, undoStack, redoStack,
                    lazyLines, lazyFields, lazyFocusedIdx,
                )
            }
            val onFocus = remember(idx) {
                focusChange(idx, lazyFocusedIdx)
            }
            // singleLine keeps the field one line tall to match the fixed lineH row, and
            // weight(1f) gives it the width left after the gutter.
            BasicTextField(
                value = tfv,
                onValueChange = onChange,
                modifier = Modifier.weight(1f).focusRequester(req).onFocusChanged(onFocus),
                textStyle = TextStyle(
                    color = onSurface, fontSize = fontSizeSp,
                    fontFamily = FontFamily.Monospace, lineHeight = lineHeightSp,
                ),
                cursorBrush = SolidColor(accent),
                singleLine = true,
            )
        }
    }
}
