package com.priveren.app.console.pages

import androidx.compose.material3.Text
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.StickyNote2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The characters of the core: a grid of cards; a tapped one opens in the detail dialog. */
@Composable
internal fun CharactersPage() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var chars by remember { mutableStateOf<List<CharCardInfo>?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    val notesMap = remember { mutableStateOf(emptyMap<String, String>()) }
    val selectedChar = remember { mutableStateOf<CharCardInfo?>(null) }
    LaunchedEffect(reload) {
        chars = withContext(Dispatchers.IO) { loadCharacters(ctx) }
        notesMap.value = withContext(Dispatchers.IO, CharGridItemNotesLoader(ctx))
    }
    val list = chars
    when {
        list == null -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = Color(0xFFD4A853)) }
        list.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text("暂无角色", color = Color(0xFF6A6A70), fontSize = 13.sp) }
        else -> {
            val itemKey = CharactersTabItemKey({ CharactersTabAvatarPath(it as CharCardInfo) }, list)
            LazyVerticalGrid(
                GridCells.Adaptive(140.dp), contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(list.size, key = { itemKey(it)!! }, contentType = { CharactersTabContentType(list[it]) }) { i ->
                    CharGridItem(list[i], notesMap.value.containsKey(list[i].name), SelectCharAction(list[i], selectedChar))
                }
            }
        }
    }
    selectedChar.value?.let { char ->
        CharDetailDialog(char, notesMap, scope, onDismiss = { selectedChar.value = null }, onDeleted = { selectedChar.value = null; reload++ })
    }
}

@Composable
private fun rememberAvatar(path: String): ImageBitmap? = produceState<ImageBitmap?>(null, path) {
    value = withContext(Dispatchers.IO) { runCatching { BitmapFactory.decodeFile(path)?.asImageBitmap() }.getOrNull() }
}.value

@Composable
private fun CharGridItem(char: CharCardInfo, hasNote: Boolean, onClick: () -> Unit) {
    val avatar = rememberAvatar(char.avatarPath)
    Surface(Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(10.dp), color = Color(0xFF0A0A10)) {
        Column(Modifier.padding(10.dp)) {
            if (avatar != null) {
                Image(avatar, null, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
            }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 6.dp)) {
                Text(char.name, Modifier.weight(1f), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (hasNote) Icon(Icons.Outlined.StickyNote2, null, Modifier.size(14.dp), tint = Color(0xFFD4A853))
            }
            if (char.creator.isNotBlank()) Text(char.creator, color = Color(0xFF8A8A80), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The detail dialog: [CharDetailDialogContent] with the linked world books and regex scripts sections beside it. */
@Composable
private fun CharDetailDialog(
    char: CharCardInfo, notesMap: MutableState<Map<String, String>>, scope: CoroutineScope,
    onDismiss: () -> Unit, onDeleted: () -> Unit,
) {
    val ctx = LocalContext.current
    val noteText = remember(char) { mutableStateOf(notesMap.value[char.name] ?: "") }
    val isEditingNote = remember(char) { mutableStateOf(false) }
    val showDeleteConfirm = remember(char) { mutableStateOf(false) }
    val wbSectionExpanded = remember(char) { mutableStateOf(false) }
    val regexExpanded = remember(char) { mutableStateOf(false) }
    val cancelEdit = CharDetailCancelEditClick(char, isEditingNote, notesMap, noteText)
    val avatar = rememberAvatar(char.avatarPath)
    LaunchedEffect(char) {
        notesMap.value = withContext(Dispatchers.IO) { charDetailLoadNotes(ctx) }
        if (!isEditingNote.value) noteText.value = notesMap.value[char.name] ?: ""
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BackHandler(isEditingNote.value, cancelEdit)
        Surface(Modifier.fillMaxSize(), color = Color(0xFF101016)) {
            Column {
                Box(Modifier.weight(1f)) {
                    CharDetailDialogContent(
                        avatar, char, noteText.value, isEditingNote.value, notesMap.value, ctx,
                        onDismiss = onDismiss,
                        onNoteChange = CharDetailNoteTextChange(noteText),
                        onNoteEditingChange = { if (it) CharDetailEditNoteClick(isEditingNote)() else cancelEdit() },
                        onNoteSave = CharDetailSaveNoteClick(ctx, char, isEditingNote, noteText, notesMap),
                        onNoteShare = { shareNote(ctx, noteText.value) },
                        onDeleteRequest = CharDetailDeleteClick(showDeleteConfirm),
                    )
                }
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    Surface(Modifier.fillMaxWidth().clickable { charDetailExpandToggle(wbSectionExpanded) }, color = Color(0xFF0A0A10)) {
                        CharDetailWorldBooksSection(char, wbSectionExpanded)
                    }
                    Surface(Modifier.fillMaxWidth().clickable(onClick = CharDetailRegexToggle(regexExpanded)), color = Color(0xFF0A0A10)) {
                        regexSectionHeader(char, regexExpanded)
                    }
                }
            }
        }
    }
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = { Text("删除角色") },
            text = { Text("确定删除「${char.name}」及其聊天记录、世界书、群组和备注？此操作不可撤销。") },
            confirmButton = {
                TextButton({
                    showDeleteConfirm.value = false
                    scope.launch(Dispatchers.Main) { charDetailDeleteAndToast(onDeleted, ctx, char) }
                }) { Text("确认删除", color = Color(0xFFE05555)) }
            },
            dismissButton = { TextButton({ showDeleteConfirm.value = false }) { Text("取消") } },
        )
    }
}

/** Offers the note's text to other apps through the system share sheet. */
private fun shareNote(ctx: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    ctx.startActivity(Intent.createChooser(send, "分享备注").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

private fun notesPrefs(ctx: Context) = ctx.getSharedPreferences("char_notes", Context.MODE_PRIVATE)

/** Every character's note, by character name. */
internal fun loadAllNotes(ctx: Context): Map<String, String> =
    notesPrefs(ctx).all.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap()

internal fun saveNote(ctx: Context, name: String, text: String) {
    notesPrefs(ctx).edit().putString(name, text).apply()
}

internal fun deleteNote(ctx: Context, name: String) {
    notesPrefs(ctx).edit().remove(name).apply()
}

/** A titled text section; shows the first lines, and all of it once tapped. */
@Composable
internal fun CollapsibleSection(label: String, text: String) {
    var expanded by remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxWidth().clickable { expanded = !expanded }, shape = RoundedCornerShape(8.dp), color = Color(0xFF0A0A10)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.weight(1f), color = Color(0xFFD4A853), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Icon(if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null, Modifier.size(16.dp), tint = Color(0xFF5A5A60))
            }
            Text(text, color = Color(0xFFC0C0C8), fontSize = 12.sp, lineHeight = 18.sp, maxLines = if (expanded) Int.MAX_VALUE else 3,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/** A lorebook entry's keys and content. */
@Composable
internal fun WorldBookEntryDetails(entry: WorldBookEntry) {
    Column(Modifier.padding(top = 4.dp)) {
        if (entry.keys.isNotEmpty()) Text("关键词: ${entry.keys.joinToString(", ")}", color = Color(0xFF6A6A70), fontSize = 10.sp)
        Text(entry.content, color = Color(0xFF8A8A80), fontSize = 11.sp, lineHeight = 16.sp, modifier = Modifier.padding(top = 2.dp))
    }
}
