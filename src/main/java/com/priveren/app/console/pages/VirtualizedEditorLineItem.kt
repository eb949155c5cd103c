/*
 * Renders one line of a text buffer as a fixed-height row in a lazy list: a right-aligned line
 * number, a faint one-dp divider, then the syntax-highlighted line content. Line bounds come from
 * the lineStarts offset table, which must describe the current txt value, since each composition
 * slices the line straight out of txt. Colouring is delegated to the injected
 * SyntaxHighlightTransform, and only the text of its filter result is shown.
 */
package com.priveren.app.console.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * 虚拟化编辑器的单行 Composable
 *
 * 行号 + 语法高亮。
 */
class VirtualizedEditorLineItem(
    private val lineH: Dp,
    private val muted: Color,
    private val fontSizeSp: TextUnit,
    private val lineHeightSp: TextUnit,
    private val lineStarts: List<Int>,
    private val highlighter: SyntaxHighlightTransform,
    private val txt: MutableState<String>
) {
    /**
     * As an extension on LazyItemScope it is meant to be called inside a lazy list item block; idx
     * is the zero-based index into lineStarts.
     */
    @Composable
    operator fun LazyItemScope.invoke(idx: Int) {
        val s = lineStarts[idx]
        // The end stops one before the next line's start to drop the newline; for "abc\ndefg\nhi"
        // with starts [0,4,9], idx 0 gives 0..3 ("abc") and the last line runs to the text length,
        // 9..11 ("hi").
        val e = if (idx + 1 < lineStarts.size) lineStarts[idx + 1] - 1 else txt.value.length
        // An empty line yields e equal to s, so the empty string is used.
        val line = if (e > s) txt.value.substring(s, e) else ""
        Row(
            Modifier
                .fillMaxWidth()
                .height(lineH),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Line numbers are shown one-based in a fixed 36dp column so every row's content
            // starts at the same x.
            Text(
                (idx + 1).toString(),
                Modifier
                    .width(36.dp)
                    .padding(end = 4.dp),
                color = muted,
                fontSize = fontSizeSp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.End
            )
            Box(
                Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(muted.copy(alpha = 0.15f))
            )
            Spacer(Modifier.width(6.dp))
            // Highlighting is recomputed only when the line text changes
            val hl = remember(line) { highlighter.filter(AnnotatedString(line)).text }
            // weight(1f) gives the content all remaining row width; overlong lines are cut to one
            // line with an ellipsis.
            Text(
                hl,
                Modifier.weight(1f),
                fontSize = fontSizeSp,
                fontFamily = FontFamily.Monospace,
                lineHeight = lineHeightSp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
