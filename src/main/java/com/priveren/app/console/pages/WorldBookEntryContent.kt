/*
 * Draws one world book entry as a collapsible card: a header row shows the entry's comment with an
 * arrow, and the details slide open below it. The instance is called like a composable function,
 * and the expanded flag comes from outside, so the parent's click handling and this view share one
 * state. Collapsing removes the details from composition once the exit animation ends. Nothing
 * here changes the entry.
 */
package com.priveren.app.console.pages

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only reads entryExpanded and never writes it, so whoever owns the state must toggle it. Reading
 * .value here makes the header icon and details recompose on each change.
 */
internal class WorldBookEntryContent(
    private val entry: WorldBookEntry,
    private val entryExpanded: MutableState<Boolean>,
) {
  /**
   * The entry and its state are fixed when the instance is built, so each entry needs its own
   * instance; calling it from a composable draws the card.
   */
  @Composable
  operator fun invoke() {
    // A fixed 8 dp padding holds for both the header and the details.
    Column(
      modifier = Modifier.padding(8.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Header: entry comment with an expand/collapse indicator
      Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f takes the leftover row width, so a long comment never pushes the icon off the
        // edge.
        Text(
          text = entry.comment,
          fontSize = 11.sp,
          color = Color(0xFF8A8A80),
          modifier = Modifier.weight(1f),
        )
        // Decorative only, with no content description.
        Icon(
          imageVector =
            if (entryExpanded.value) Icons.Outlined.ExpandLess
            else Icons.Outlined.ExpandMore,
          contentDescription = null,
          tint = Color(0xFF5A5A60),
          modifier = Modifier.size(14.dp),
        )
      }
      // Details stay composed while the exit animation runs and leave composition once collapsed.
      // Entering grows and fades in together.
      AnimatedVisibility(
        visible = entryExpanded.value,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut(),
      ) {
        // Only the entry is passed on, so the details cannot toggle the expansion themselves.
        WorldBookEntryDetails(entry = entry)
      }
    }
  }
}
