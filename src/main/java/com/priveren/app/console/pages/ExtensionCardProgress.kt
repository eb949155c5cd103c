/*
 * Draws a 16 dp circular spinner with a 2 dp stroke in the given accent colour, used as loading
 * content for an action row.
 */
package com.priveren.app.console.pages

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ExtensionCardProgress(accentColor: Color) {
    CircularProgressIndicator(
        Modifier.size(16.dp),
        accentColor,
        2.dp
    )
}
