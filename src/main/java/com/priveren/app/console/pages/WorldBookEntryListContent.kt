/*
 * Lists a world book's entries as full-width dark rounded cards. Each card keeps its own expanded
 * flag, which a tap flips and which is passed to WorldBookEntryContent. When the book has no
 * entries, a grey placeholder text is shown in place of the list.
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

internal class WorldBookEntryListContent(
    private val worldBook: WorldBookInfo
) {
    /**
     * Callers must compose this inside an AnimatedVisibilityScope.
     */
    context(AnimatedVisibilityScope)
    @Composable
    operator fun invoke() {
        if (worldBook.entries.isNotEmpty()) {
            Column(
                modifier = Modifier.padding(top = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // State is remembered by position, so reordering or removing entries shifts flags:
                // with entries A, B, C and B expanded, removing A leaves C expanded.
                worldBook.entries.forEach { entry ->
                    val entryExpanded = remember { mutableStateOf(false) }
                    // The click lambda is remembered, so each recomposition reuses the instance
                    // tied to this card's state.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 3.dp)
                            .clickable(onClick = remember { { entryExpanded.value = !entryExpanded.value } }),
                        shape = RoundedCornerShape(4.dp),
                        color = Color(0xFF08080E)
                    ) {
                        // Receives the state object itself, so it reads the same flag this card's
                        // click toggles.
                        WorldBookEntryContent(entry, entryExpanded)()
                    }
                }
            }
        } else {
            // Keeps the list's top padding, so empty and filled books line up alike.
            Text(
                "无条目数据",
                modifier = Modifier.padding(top = 6.dp),
                color = Color(0xFF5A5A60),
                fontSize = 11.sp
            )
        }
    }
}
