/*
 * Shows a character's regex scripts as a column of dark, tappable cards, or a small muted
 * placeholder text when there are none. Each card gets its own remembered expanded flag. That flag
 * object is handed to RegexScriptRow, and a tap on the card flips it.
 */
package com.priveren.app.console.pages

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class CharDetailRegexScriptsContent(
    private val char: CharCardInfo,
) {
    /**
     * Declared on AnimatedVisibilityScope, so callers must invoke it from inside an animated
     * visibility block.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // An empty list shows one placeholder line instead of an empty column.
        if (char.regexScripts.isEmpty()) {
            Text(
                text = "暂无",
                modifier = Modifier.padding(top = 8.dp),
                color = Color(0xFF5A5A60),
                fontSize = 12.sp,
            )
        } else {
            Column(
                modifier = Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Flags are remembered by position in this loop, so with scripts A, B, C, removing
                // A leaves A's flag on B.
                for (rs in char.regexScripts) {
                    // Each card starts collapsed, and its flag lasts across recompositions while
                    // it stays in composition.
                    val rsExpanded = remember { mutableStateOf(false) }
                    // Tapping anywhere on the card flips the shared flag that RegexScriptRow
                    // receives.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 4.dp)
                            .clickable { rsExpanded.value = !rsExpanded.value },
                        shape = RoundedCornerShape(6.dp),
                        color = Color(0xFF14141E),
                    ) {
                        // The row receives the state object, not its value, so it reads the same
                        // flag the card's click changes.
                        RegexScriptRow(rs, rsExpanded)
                    }
                }
            }
        }
    }
}
