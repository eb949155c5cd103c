/*
 * Renders one release entry as a row: its version with an optional status label and a one-line
 * changelog preview on the left, and on the right either a download button or an installed label.
 * Which one appears depends on whether the release's version string equals appVersion.value.
 * Compose reads that state during composition, so updating it redraws the row.
 */
package com.priveren.app.console.pages

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priveren.app.update.AppUpdateChecker

@Composable
internal fun AppReleaseItemContent(
    info: AppUpdateChecker.AppRelease,
    muted: Color,
    onBg: Color,
    appVersion: MutableState<String>,
    ctx: Context,
    accent: Color,
) {
    Row(
        modifier = Modifier.padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this column all width left over after the trailing button or label, so
        // long text never pushes them off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("v${info.version}", color = onBg, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // Badge for the installed release or for one older than the installed version
                if (info.version == appVersion.value || (!isNewer(info.version, appVersion.value) && info.version != appVersion.value)) {
                    Spacer(Modifier.width(8.dp))
                    // The same equality check picks both the label text and its green color; any
                    // other case that reaches here gets the grey label.
                    Text(
                        if (info.version == appVersion.value) "当前" else "旧版",
                        color = if (info.version == appVersion.value) Color(0xFF5AA87A) else Color(0xFF8A8A80),
                        fontSize = 10.sp
                    )
                }
            }
            if (info.changelog.isNotBlank()) {
                // Cut to the first 80 characters and held to one line, so long notes never make
                // the row taller; blank changelogs show nothing.
                Text(info.changelog.take(80), color = muted, fontSize = 11.sp, maxLines = 1)
            }
        }
        // Plain string comparison, so "1.2" and "1.2.0" count as different versions and that
        // release still gets a download button.
        if (info.version != appVersion.value) {
            TextButton(
                onClick = ReleaseDownloadClick(ctx, info),
                content = UpdateButtonContent(accent)
            )
        } else {
            Text("已安装", color = Color(0xFF5AA87A), fontSize = 13.sp)
        }
    }
}
