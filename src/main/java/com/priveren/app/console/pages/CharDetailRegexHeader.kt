/*
 * Draws the collapsible header of a card's regex section, with an icon, label, script count and
 * chevron, and animates the script list below it in and out. The function only reads
 * regexExpanded, so the chevron and the list's visibility always follow the same flag.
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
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
 * The padding sits on the outer Column, so the header row and the expanded list share one inset.
 */
@Composable internal fun regexSectionHeader(info: CharCardInfo, regexExpanded: MutableState<Boolean>) { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.padding(12.dp)) { Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
Icon(Icons.Outlined.Code, null, Modifier.size(16.dp), Color(0xFFD4A853))
Spacer(Modifier.width(6.dp))
Text("正则", color = Color(0xFFD4A853), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
// The weighted spacer takes all leftover width, pushing the count and chevron to the row's right
// edge.
Spacer(Modifier.weight(1f))
// The count is shown only when there are scripts; for example, three scripts render as 3 followed
// by the unit label.
if (info.regexScripts.isNotEmpty()) {
Text("${info.regexScripts.size} 个", color = Color(0xFF6A6A70), fontSize = 11.sp)
}
Spacer(Modifier.width(4.dp))
// The chevron points up while the section is expanded and down while it is collapsed.
Icon(
if (regexExpanded.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null,
Modifier.size(18.dp), Color(0xFF5A5A60)
)
}
// On expand, the list grows and fades in together, and on collapse it shrinks and fades out; its
// content is composed only while visible or animating.
AnimatedVisibility(
visible = regexExpanded.value,
enter = expandVertically() + fadeIn(),
exit = shrinkVertically() + fadeOut()
) { with(CharDetailRegexScriptsContent(info)) { Content() } }
} }
