/*
 * Renders a full-width header that shows a fixed title on the left and a node status indicator on
 * the right. The composable reads `NodeState.state` as Compose state. Each new value recomposes
 * the bar, and both the dot color and the label text are chosen from whether that value is
 * RUNNING.
 */
package com.priveren.app.console.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.priveren.app.node.NodeState

@Composable
fun ConsoleTopBar(modifier: Modifier = Modifier) {
    // Collecting the flow here ties recomposition to every state emission.
    val state by NodeState.state.collectAsState()
    // Only RUNNING counts as running, so every other state shows the stopped color and label.
    val isRunning = state == NodeState.State.RUNNING

    // Pull colors from theme
    val textColor = MaterialTheme.colorScheme.onBackground
    val bg = MaterialTheme.colorScheme.background

    // SpaceBetween pushes the title to the left edge and the status group to the right edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(bg)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Left side: app name
        Text(
            text = "ST Ctrl",
            color = textColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 2.sp
        )

        // Right side: status indicator
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val dotColor = if (isRunning) Color(0xFF5AA87A) else Color(0xFFCC4455)

            // Draw lambda is kept across recompositions until the dot color changes
            val onDraw: DrawScope.() -> Unit = remember(dotColor) {
                { drawCircle(color = dotColor, radius = size.minDimension / 2) }
            }
            // The radius is half the smaller side, so in this 8dp square the circle gets a 4dp
            // radius and fills the box exactly.
            Canvas(modifier = Modifier.size(8.dp), onDraw = onDraw)
            Spacer(modifier = Modifier.width(6.dp))

            // The label uses 0.6 alpha to read dimmer than the title.
            Text(
                text = if (isRunning) "运行中" else "已停止",
                color = textColor.copy(alpha = 0.6f),
                fontSize = 11.sp
            )
        }
    }
}
