/*
 * Renders the expanded body of an extension card: a faint divider, the description when present,
 * an update-check row that can show a spinner, and a copy-install-address row followed by the URL
 * itself. The enclosing animated visibility scope is only the receiver, and the body never uses it
 * directly.
 */
package com.priveren.app.console.pages

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AnimatedVisibilityScope.ExtensionCardDetails(
    ext: ExtensionInfo,
    onCheckUpdate: () -> Unit,
    isChecking: Boolean,
    onCopyUrl: () -> Unit,
    accentColor: Color,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(14.dp, 0.dp, 14.dp, 14.dp),
        Arrangement.Top,
        Alignment.Start,
    ) {
        HorizontalDivider(
            color = MaterialTheme.colorScheme.onBackground.copy(0.08f),
        )
        Spacer(Modifier.height(10.dp))
        // A blank description skips both the text and its trailing spacer, so the gap before the
        // action rows stays the same.
        if (ext.description.isNotBlank()) {
            Text(
                ext.description,
                color = MaterialTheme.colorScheme.onBackground.copy(0.6f),
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(10.dp))
        }
        // isChecking is passed as isLoading, and the trailing lambda supplies the accent-coloured
        // spinner as that row's loading content.
        ExtensionActionRow("检查更新", Icons.Outlined.Refresh, "检测", onCheckUpdate, isLoading = isChecking) {
            ExtensionCardProgress(accentColor)
        }
        Spacer(Modifier.height(8.dp))
        // The fifth argument is false when githubUrl is blank, the same check that hides the URL
        // text below.
        ExtensionActionRow("安装地址", Icons.Outlined.ContentCopy, "复制", onCopyUrl, ext.githubUrl.isNotBlank())
        if (ext.githubUrl.isNotBlank()) {
            Text(
                ext.githubUrl,
                Modifier.padding(start = 4.dp, top = 2.dp),
                MaterialTheme.colorScheme.onBackground.copy(0.35f),
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
