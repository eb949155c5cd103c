package com.priveren.app.console.pages

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.priveren.app.backup.BackupMetadata
import java.io.File

@Composable
internal fun BackupsPage() {
    Text("Backups")
}

internal val TavernError = Color(0xFFE05555)

internal fun BackupClickAction(file: File, metadata: BackupMetadata, selectedBackup: MutableState<Pair<File, BackupMetadata>?>): () -> Unit = TODO("issue #8")

internal fun RenameClickAction(file: File, renameTargetFile: MutableState<File?>, renameText: MutableState<String>, showRenameDialog: MutableState<Boolean>): () -> Unit = TODO("issue #8")

internal fun DeleteClickAction(file: File, deleteTarget: MutableState<File?>): () -> Unit = TODO("issue #8")
