/*
 * Draws a collapsible world-book section for a character card. A header row shows a globe icon, a
 * title, an optional book count and a chevron. Below it, a list animates open and closed. One
 * caller-owned flag drives both the chevron and the list's visibility.
 */
package com.priveren.app.console.pages

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * This composable only reads wbSectionExpanded and never writes it, so the flag must be changed
 * elsewhere.
 */
@Composable internal fun CharDetailWorldBooksSection(char: CharCardInfo, wbSectionExpanded: MutableState<Boolean>) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Public, null, Modifier.size(16.dp), tint = Color(0xFFD4A853))
            Spacer(Modifier.width(6.dp))
            Text("世界书", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFFD4A853))
            // The weighted spacer takes all leftover width, which pushes the count and chevron to
            // the right edge.
            Spacer(Modifier.weight(1f))
            // An empty list shows no count, while three books render as "3 本".
            if (char.worldBooks.isNotEmpty()) Text("${char.worldBooks.size} 本", fontSize = 11.sp, color = Color(0xFF6A6A70))
            Spacer(Modifier.width(4.dp))
            // The chevron points up while expanded and down while collapsed.
            Icon(if (wbSectionExpanded.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null, Modifier.size(18.dp), tint = Color(0xFF5A5A60))
        }
        // WorldBookListContent returns a function of the AnimatedVisibility scope, and it is
        // called with this so the list runs inside that scope.
        AnimatedVisibility(wbSectionExpanded.value, enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) { WorldBookListContent(char)(this) }
    }
}
