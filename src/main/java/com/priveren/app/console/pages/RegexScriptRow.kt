/*
 * Draws one regex script as a collapsible entry: a header row with the name, a short preview of
 * the find pattern while collapsed, and a chevron, with the full details from
 * RegexScriptInfoContent animating in below when expanded. The caller owns the expanded flag; this
 * code only reads it, so the toggling must happen elsewhere.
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
internal fun RegexScriptRow(
    info: RegexScriptInfo,
    rsExpanded: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the name fill the leftover width, which pins the preview and chevron
            // to the right edge.
            Text(
                text = info.name, modifier = Modifier.weight(1f),
                color = Color(0xFFB0B0B8), fontSize = 12.sp,
            )
            // While collapsed, show a short preview of the find pattern
            if (!rsExpanded.value && info.findRegex.isNotBlank()) {
                // A 20-character pattern shows its first 12 characters plus an ellipsis; a pattern
                // of 12 or fewer shows unchanged.
                Text(
                    text = info.findRegex.take(12) + if (info.findRegex.length > 12) "…" else "",
                    color = Color(0xFF5A5A60), fontSize = 10.sp, maxLines = 1,
                )
            }
            Icon(
                if (rsExpanded.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                null, modifier = Modifier.size(16.dp), tint = Color(0xFF5A5A60),
            )
        }
        // Height and alpha animate together, so the details grow in rather than popping.
        AnimatedVisibility(
            visible = rsExpanded.value,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            RegexScriptInfoContent(info)
        }
    }
}
