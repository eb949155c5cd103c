/*
 * Draws a collapsible world-book card: a header row with the name, an entry count and an arrow
 * icon, above an entry list that animates open and shut. Both the icon and the list follow
 * wbExpanded, which this code only reads and never writes.
 */
package com.priveren.app.console.pages

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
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

@Composable
internal fun WbInfoContent(wb: WorldBookInfo, wbExpanded: MutableState<Boolean>) {
    Column(Modifier.padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the name take all the spare width, which pushes the count and the
            // icon to the right edge.
            Text(
                wb.name, Modifier.weight(1f),
                color = Color(0xFFB0B0B8), fontSize = 12.sp,
            )
            // A count of zero or below hides the label rather than showing "0".
            if (wb.entryCount > 0) {
                Text(
                    "${wb.entryCount} 条目",
                    color = Color(0xFF6A6A70), fontSize = 10.sp,
                )
            }
            // The arrow points up while expanded; the null content description leaves it out of
            // accessibility labels.
            Icon(
                if (wbExpanded.value) Icons.Outlined.ExpandLess
                else Icons.Outlined.ExpandMore,
                null, Modifier.size(16.dp), tint = Color(0xFF5A5A60),
            )
        }

        AnimatedVisibility(
            wbExpanded.value,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            // The entry list is built inside AnimatedVisibility, so it is composed only while the
            // card is expanded or animating.
            WorldBookEntryListContent(wb)()
        }
    }
}
