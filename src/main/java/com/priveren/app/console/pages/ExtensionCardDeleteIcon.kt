/*
 * Draws the outlined delete icon at 20 dp, tinted with the error colour the caller passes in.
 */
package com.priveren.app.console.pages

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ExtensionCardDeleteIcon(errorColor: Color) {
    // The string argument is the content description read by accessibility services.
    Icon(Icons.Outlined.Delete, "删除", Modifier.size(20.dp), errorColor)
}
