package com.priveren.app.console.pages

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priveren.app.backup.BackupManager
import com.priveren.app.backup.BackupMetadata
import com.priveren.app.node.NodeRunner
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun BackupsPage() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val backups = remember { mutableStateOf(listOf<Pair<File, BackupMetadata>>()) }
    val dataSize = remember { mutableStateOf<Long?>(null) }
    val busy = remember { mutableStateOf<String?>(null) }
    val progress = remember { mutableFloatStateOf(0f) }
    val refresh = remember { mutableIntStateOf(0) }
    val selectedBackup = remember { mutableStateOf<Pair<File, BackupMetadata>?>(null) }
    val renameTargetFile = remember { mutableStateOf<File?>(null) }
    val renameText = remember { mutableStateOf("") }
    val showRenameDialog = remember { mutableStateOf(false) }
    val deleteTarget = remember { mutableStateOf<File?>(null) }
    LaunchedEffect(refresh.intValue) {
        withContext(Dispatchers.IO) {
            backups.value = BackupManager.list(ctx)
            dataSize.value = BackupManager.dataSize(ctx)
        }
    }
    // Runs one job off the main thread, then tells its outcome and lists the backups again.
    fun job(label: String, work: suspend () -> String) {
        if (busy.value != null) return
        busy.value = label
        progress.floatValue = 0f
        scope.launch(Dispatchers.Main) {
            val msg = try { withContext(Dispatchers.IO) { work() } } catch (e: Exception) { "失败: ${e.message}" }
            busy.value = null
            toast(ctx, msg)
            refresh.intValue++
        }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("数据大小: " + (dataSize.value?.let { "%.1f MB".format(it / 1048576.0) } ?: "…"), color = Color(0xFF8A8A80), fontSize = 13.sp)
            Button(enabled = busy.value == null, onClick = {
                job("备份中...") {
                    val f = BackupManager.create(ctx) { done, all -> progress.floatValue = done.toFloat() / all }
                    "已创建 ${f.name}"
                }
            }) { Text("创建备份") }
        }
        busy.value?.let {
            Text(it, color = Color(0xFFD4A853), fontSize = 13.sp)
            LinearProgressIndicator(progress = { progress.floatValue }, Modifier.fillMaxWidth())
        }
        if (backups.value.isEmpty()) Text("暂无备份", color = Color(0xFF8A8A80))
        LazyColumn {
            items(backups.value, key = { it.first.path }) { (file, meta) ->
                BackupRowContent(file, meta, selectedBackup, renameTargetFile, renameText, showRenameDialog, deleteTarget)()
            }
        }
    }
    selectedBackup.value?.let { (file, _) ->
        ConfirmDialog("恢复备份", "恢复 ${file.name}？服务将停止，恢复后再启动，被替换的文件移至 replaced_ 文件夹。", "恢复", { selectedBackup.value = null }) {
            job("恢复中...") {
                val wasRunning = stopNodeRunner(ctx)
                try {
                    val aside = BackupManager.restore(ctx, file)
                    "恢复完成" + (aside?.let { "，原文件已移至 ${it.name}" } ?: "")
                } finally {
                    if (wasRunning) NodeRunner(ctx).start()
                }
            }
        }
    }
    deleteTarget.value?.let { file ->
        ConfirmDialog("删除备份", "删除 ${file.name}？", "删除", { deleteTarget.value = null }) {
            toast(ctx, if (file.delete()) "已删除" else "删除失败")
            refresh.intValue++
        }
    }
    val target = renameTargetFile.value
    if (showRenameDialog.value && target != null) {
        AlertDialog(
            onDismissRequest = { showRenameDialog.value = false },
            title = { Text("重命名备份") },
            text = { OutlinedTextField(renameText.value, { renameText.value = it }, singleLine = true, prefix = { Text(BackupManager.PREFIX) }, suffix = { Text(".zip") }) },
            confirmButton = {
                TextButton(onClick = {
                    val to = File(target.parentFile, "${BackupManager.PREFIX}${renameText.value.trim()}.zip")
                    when {
                        renameText.value.isBlank() -> toast(ctx, "名称不能为空")
                        to.exists() -> toast(ctx, "名称已存在")
                        !target.renameTo(to) -> toast(ctx, "重命名失败")
                        else -> { showRenameDialog.value = false; refresh.intValue++ }
                    }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showRenameDialog.value = false }) { Text("取消") } },
        )
    }
}

@Composable
private fun ConfirmDialog(title: String, text: String, confirm: String, dismiss: () -> Unit, onConfirm: () -> Unit) = AlertDialog(
    onDismissRequest = dismiss,
    title = { Text(title) },
    text = { Text(text) },
    confirmButton = { TextButton(onClick = { dismiss(); onConfirm() }) { Text(confirm, color = TavernError) } },
    dismissButton = { TextButton(onClick = dismiss) { Text("取消") } },
)

private fun toast(ctx: Context, msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()

internal val TavernError = Color(0xFFE05555)

internal fun BackupClickAction(file: File, metadata: BackupMetadata, selectedBackup: MutableState<Pair<File, BackupMetadata>?>): () -> Unit =
    { selectedBackup.value = file to metadata }

internal fun RenameClickAction(file: File, renameTargetFile: MutableState<File?>, renameText: MutableState<String>, showRenameDialog: MutableState<Boolean>): () -> Unit = {
    renameTargetFile.value = file
    renameText.value = file.name.removePrefix(BackupManager.PREFIX).removeSuffix(".zip")
    showRenameDialog.value = true
}

internal fun DeleteClickAction(file: File, deleteTarget: MutableState<File?>): () -> Unit = { deleteTarget.value = file }
