/*
 * Draws one backup as a tappable Compose row showing its name, file count, size and source. The
 * row, the name text and the delete button each hand the file and some of the shared MutableState
 * holders to separate click-action objects. Since the class is itself an @Composable () -> Unit,
 * it has to be invoked during composition.
 */
package com.priveren.app.console.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.priveren.app.backup.BackupManager
import com.priveren.app.backup.BackupMetadata

import java.io.File

/** 备份行 */
internal class BackupRowContent(
    private val file: File,
    private val metadata: BackupMetadata,
    private val selectedBackup: MutableState<Pair<File, BackupMetadata>?>,
    private val renameTargetFile: MutableState<File?>,
    private val renameText: MutableState<String>,
    private val showRenameDialog: MutableState<Boolean>,
    private val deleteTarget: MutableState<File?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Clip comes before clickable so the ripple stays inside the rounded corners, and padding
        // comes after clickable so the padded area is still tappable.
        Row(modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = BackupClickAction(file, metadata, selectedBackup))
            .padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight(1f) column takes the leftover width, which pushes the delete button and
            // the arrow to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // Each replace removes every occurrence, not just a suffix or prefix, so a ".zip"
                // in the middle of the name is removed too.
                val name = file.name.replace(".zip", "").replace(BackupManager.PREFIX, "")
                // This nested clickable gets taps on the name first, so tapping the name runs the
                // rename action instead of the row's action.
                Text(name, color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable(onClick = RenameClickAction(file, renameTargetFile, renameText, showRenameDialog)))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Integer division truncates: 3,500,000 bytes gives 3417, then 3 MB, and
                    // anything under 1 MiB shows 0 MB.
                    Text("${metadata.fileCount} 文件 · ${metadata.totalSizeBytes / 1024 / 1024} MB", color = Color(0xFF8A8A80), fontSize = 12.sp)
                    // The check is an exact, case-sensitive string match.
                    if (metadata.source == "termux") {
                        Text(" · Termux 迁移", color = Color(0xFFD4A853).copy(alpha = 0.7f), fontSize = 11.sp)
                    }
                }
            }
            // 删除按钮
            IconButton(onClick = DeleteClickAction(file, deleteTarget)) {
                Text("✕", color = TavernError, fontSize = 14.sp)
            }
            Text("›", color = Color(0xFFD4A853), fontSize = 22.sp)
        }
    }
}
