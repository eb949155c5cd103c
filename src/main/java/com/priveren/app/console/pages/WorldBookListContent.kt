/*
 * Renders a character card's world book list in Compose: an instance wraps one CharCardInfo, and
 * its invoke operator draws either a placeholder line or a column of tappable rounded cards, one
 * per world book, each with its own expanded flag that the card body receives.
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

internal class WorldBookListContent(
    private val char: CharCardInfo
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // An empty list shows only a small grey placeholder with the same top padding as the
        // column, so the section keeps its spacing either way.
        if (char.worldBooks.isEmpty()) {
            Text(
                text = "暂无",
                color = Color(0xFF5A5A60),
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        } else {
            Column(
                modifier = Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                for (wb in char.worldBooks) {
                    // Each entry gets its own flag, starting collapsed; tapping its surface flips
                    // it.
                    val wbExpanded = remember { mutableStateOf(false) }
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 4.dp)
                            .clickable { wbExpanded.value = !wbExpanded.value },
                        shape = RoundedCornerShape(6.dp),
                        color = Color(0xFF14141E)
                    ) {
                        // Both the entry and its flag go down, so the body can read what the click
                        // handler above sets.
                        WbInfoContent(wb, wbExpanded)
                    }
                }
            }
        }
    }
}
