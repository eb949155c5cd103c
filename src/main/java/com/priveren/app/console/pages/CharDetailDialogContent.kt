/*
 * Renders a full-height detail view of one character card: a pinned header with avatar, name,
 * creator and tags, then a scrolling body with text sections, a player note, expandable world-book
 * and regex lists, and a delete button. The note is driven entirely by the caller. noteText and
 * isEditingNote come in as parameters, and every keystroke, mode switch, save, share, dismiss and
 * delete request goes back out through the lambdas. The note area only changes when the caller
 * writes new values back. The only local state is the expanded flags of the two list panels and of
 * each world-book entry, kept with remember.
 */
package com.priveren.app.console.pages

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.StickyNote2
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CharDetailDialogContent(
    avatar: ImageBitmap?, char: CharCardInfo,
    noteText: String, isEditingNote: Boolean,
    notesMap: Map<String, String>, ctx: Context,
    onDismiss: () -> Unit,
    onNoteChange: (String) -> Unit,
    onNoteEditingChange: (Boolean) -> Unit,
    onNoteSave: () -> Unit,
    onNoteShare: () -> Unit,
    onDeleteRequest: () -> Unit,
) {
    // The header sits outside the scrolling column so it stays pinned. The body below gets
    // weight(1f), so it takes only the height left over and scrolls inside it.
    Column(modifier = Modifier.fillMaxSize()) {
        // ═══ 头部 ═══
        Box(modifier = Modifier.fillMaxWidth().background(Color(0xFF0A0A10)).padding(20.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no avatar there is no placeholder. The 14dp spacer below still renders, so
                // the name starts 14dp in from the padding.
                if (avatar != null) {
                    Image(bitmap = avatar, contentDescription = null,
                        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(50)),
                        contentScale = ContentScale.Crop,
                    )
                }
                Spacer(modifier = Modifier.width(14.dp))
                // weight(1f) lets this column take all the width between the avatar and the close
                // button. Long names wrap here instead of pushing the button off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(char.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    if (char.creator.isNotBlank()) {
                        Text("创作者: ${char.creator}", color = Color(0xFF8A8A80), fontSize = 12.sp)
                    }
                    // Tags are shown as one line joined by a middle dot, for example ["a", "b"]
                    // becomes "a · b". The line is omitted when the list is empty.
                    if (char.tags.isNotEmpty()) {
                        Text(char.tags.joinToString(" · "), color = Color(0xFFD4A853), fontSize = 11.sp)
                    }
                }
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, null, tint = Color.White)
                }
            }
        }

        // ═══ 正文 ═══
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            // ═══ 描述区 ═══
            val sections = listOf(
                "描述" to char.description,
                "性格" to char.personality,
                "场景" to char.scenario,
                "开场白" to char.firstMessage,
            ).filter { it.second.isNotBlank() }

            // The filter above drops blank fields, so only present sections render. The spacer
            // goes only between items: with three sections, spacers follow indices 0 and 1 but not
            // 2.
            sections.forEachIndexed { idx, (label, text) ->
                CollapsibleSection(label, text)
                if (idx < sections.size - 1) Spacer(Modifier.height(10.dp))
            }

            // ═══ 备注区 ═══
            Spacer(Modifier.height(18.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.StickyNote2, null, modifier = Modifier.size(16.dp), tint = Color(0xFFD4A853))
                Spacer(Modifier.width(6.dp))
                Text("玩家备注", color = Color(0xFFD4A853), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // A weighted spacer pushes the edit button to the right edge of the title row.
                Spacer(Modifier.weight(1f))
                // The edit button appears only when there is a non-blank note and editing is off.
                // An empty note is opened for editing by tapping its placeholder instead, so the
                // two entry points never show at once.
                if (!isEditingNote && noteText.isNotBlank()) {
                    TextButton(onClick = { onNoteEditingChange(true) }) {
                        Icon(Icons.Outlined.Edit, null, modifier = Modifier.size(12.dp), tint = Color(0xFFBBCCDD))
                        Spacer(Modifier.width(3.dp))
                        Text("编辑", color = Color(0xFFBBCCDD), fontSize = 11.sp)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))

            // In edit mode the field is bound to noteText and forwards each change through
            // onNoteChange. If the caller does not feed the new text back in, typing appears to do
            // nothing.
            if (isEditingNote) {
                OutlinedTextField(
                    value = noteText,
                    onValueChange = onNoteChange,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = LocalTextStyle.current.copy(fontSize = 13.sp),
                    placeholder = { Text("记录关于此角色的设定...") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color(0xFFC0C0C8),
                        unfocusedTextColor = Color(0xFFC0C0C8),
                        focusedContainerColor = Color(0xFF0A0A10),
                        unfocusedContainerColor = Color(0xFF0A0A10),
                        cursorColor = Color(0xFFD4A853),
                        focusedBorderColor = Color(0xFFD4A853),
                        unfocusedBorderColor = Color(0xFF3A3A42),
                    ),
                )
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                    // Save and share only invoke their callbacks and do not touch isEditingNote.
                    // Leaving edit mode after saving depends on the caller calling its own state
                    // update.
                    TextButton(onClick = onNoteSave) {
                        Icon(Icons.Outlined.Save, null, modifier = Modifier.size(14.dp), tint = Color(0xFFBBCCDD))
                        Spacer(Modifier.width(4.dp))
                        Text("保存", color = Color(0xFFBBCCDD), fontSize = 12.sp)
                    }
                    Spacer(Modifier.width(8.dp))
                    TextButton(onClick = onNoteShare) {
                        Icon(Icons.Outlined.Share, null, modifier = Modifier.size(14.dp), tint = Color(0xFFBBCCDD))
                        Spacer(Modifier.width(4.dp))
                        Text("分享", color = Color(0xFFBBCCDD), fontSize = 12.sp)
                    }
                }
            } else {
                // Whitespace-only notes count as blank, so they show the clickable "add note"
                // placeholder rather than an empty box.
                if (noteText.isNotBlank()) {
                    Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFF0A0A10)) {
                        Text(noteText, color = Color(0xFFCDD5DF), fontSize = 13.sp,
                            modifier = Modifier.padding(12.dp))
                    }
                } else {
                    Surface(
                        modifier = Modifier.fillMaxWidth().clickable { onNoteEditingChange(true) },
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0xFF0A0A10),
                    ) {
                        Text("点击添加备注...", color = Color(0xFF788B9E),
                            fontSize = 13.sp, fontStyle = androidx.compose.ui.text.font.FontStyle.Italic,
                            modifier = Modifier.padding(12.dp))
                    }
                }
            }

            // ═══ 世界书列表 ═══
            Spacer(Modifier.height(18.dp))
            // This flag is remembered positionally inside this composable. It starts collapsed
            // each time the dialog content enters composition and is not shared with the regex
            // panel's flag.
            var wbSectionExpanded by remember { mutableStateOf(false) }
            // The whole panel is clickable, and the toggle flips even when there are no entries.
            // Nothing visible changes in that case, because the chevron and the list are both
            // gated on a non-empty list.
            Surface(modifier = Modifier.fillMaxWidth().clickable { wbSectionExpanded = !wbSectionExpanded },
                shape = RoundedCornerShape(8.dp), color = Color(0xFF0A0A10)) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(14.dp)) {
                        Icon(Icons.Outlined.MenuBook, null, tint = Color(0xFFCDD5DF), modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        // The title carries a count only when entries exist, for example three
                        // entries give "世界书条目 (3)" and none gives just "世界书条目".
                        Text("世界书条目${if (char.bookEntries.isNotEmpty()) " (${char.bookEntries.size})" else ""}", color = Color(0xFFCDD5DF), fontSize = 13.sp, modifier = Modifier.weight(1f))
                        if (char.bookEntries.isNotEmpty()) Icon(if (wbSectionExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = Color(0xFF788B9E), modifier = Modifier.size(16.dp))
                    }
                    // Both conditions must hold: the panel has to be expanded by the user and the
                    // list has to be non-empty.
                    AnimatedVisibility(wbSectionExpanded && char.bookEntries.isNotEmpty(), enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
                        Column(modifier = Modifier.fillMaxWidth().padding(start = 8.dp)) {
                            // Each entry's expanded flag is remembered by its position in this
                            // loop, with no key. If the list changes order or length while shown,
                            // the open or closed state stays with the index, not the entry.
                            char.bookEntries.forEachIndexed { idx, entry ->
                                var entryExpanded by remember { mutableStateOf(false) }
                                Surface(modifier = Modifier.fillMaxWidth().clickable { entryExpanded = !entryExpanded }, color = Color.Transparent) {
                                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
                                        Icon(Icons.Outlined.BookmarkBorder, null, tint = Color(0xFF788B9E), modifier = Modifier.size(14.dp))
                                        Spacer(Modifier.width(6.dp))
                                        // The label falls back in steps. It uses the primary key
                                        // first, then the secondary keys joined by commas, then a
                                        // 1-based ordinal. With a blank primary key and secondary
                                        // keys ["x", "y"] the label is "x,y". With both empty at
                                        // idx 0, joinToString yields "" and the label becomes
                                        // "条目1".
                                        Text(entry.primaryKey.ifBlank { entry.secondaryKeys.joinToString(",") }.ifBlank { "条目${idx+1}" }, color = Color(0xFFE0E0E0), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                                        Icon(if (entryExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = Color(0xFF566677), modifier = Modifier.size(14.dp))
                                    }
                                }
                                // The entry body slides open beneath its row. Unlike the outer
                                // panel, there is no fade here.
                                AnimatedVisibility(entryExpanded, enter = expandVertically(), exit = shrinkVertically()) {
                                    Text(entry.content, color = Color(0xFFB0B8C4), fontSize = 11.sp, lineHeight = 16.sp, modifier = Modifier.fillMaxWidth().background(Color(0xFF1A1A2E), RoundedCornerShape(4.dp)).padding(10.dp))
                                }
                            }
                        }
                    }
                }
            }

            // ═══ 正则列表 ═══
            Spacer(Modifier.height(18.dp))
            // The regex panel follows the same toggle-and-count pattern as the world-book panel,
            // but its rows are plain and cannot be expanded individually.
            var regexExpanded by remember { mutableStateOf(false) }
            Surface(modifier = Modifier.fillMaxWidth().clickable { regexExpanded = !regexExpanded },
                shape = RoundedCornerShape(8.dp), color = Color(0xFF0A0A10)) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(14.dp)) {
                        Icon(Icons.Outlined.Code, null, tint = Color(0xFFCDD5DF), modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("正则规则${if (char.regexRules.isNotEmpty()) " (${char.regexRules.size})" else ""}", color = Color(0xFFCDD5DF), fontSize = 13.sp, modifier = Modifier.weight(1f))
                        if (char.regexRules.isNotEmpty()) Icon(if (regexExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = Color(0xFF788B9E), modifier = Modifier.size(16.dp))
                    }
                    AnimatedVisibility(regexExpanded && char.regexRules.isNotEmpty(), enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
                        Column(modifier = Modifier.fillMaxWidth().padding(start = 8.dp)) {
                            char.regexRules.forEachIndexed { idx, rule ->
                                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
                                    Icon(Icons.Outlined.Code, null, tint = Color(0xFF788B9E), modifier = Modifier.size(12.dp))
                                    Spacer(Modifier.width(6.dp))
                                    // A blank script falls back to a 1-based ordinal, so the
                                    // second rule with an empty script reads "规则2". Long scripts
                                    // are cut to one line with an ellipsis.
                                    Text(rule.script.ifBlank { "规则${idx+1}" }, color = Color(0xFFE0E0E0), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                                    // A small "Edit" badge is added only for rules whose runOnEdit
                                    // is true. Other rules show just the truncated script.
                                    if (rule.runOnEdit) Text("Edit", color = Color(0xFFBBCCDD), fontSize = 8.sp, modifier = Modifier.background(Color(0xFF1A3540), RoundedCornerShape(3.dp)).padding(horizontal = 3.dp, vertical = 1.dp))
                                }
                            }
                        }
                    }
                }
            }

            // ═══ 删除按钮 ═══
            Spacer(Modifier.height(24.dp))
            // The button calls onDeleteRequest directly, and nothing in this composable asks for
            // confirmation. Any confirmation step must come from whoever handles that callback.
            OutlinedButton(
                onClick = onDeleteRequest,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFE05555)),
                border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFE05555).copy(alpha = 0.4f)),
            ) {
                Icon(Icons.Outlined.Delete, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("删除此角色", fontSize = 13.sp)
            }
            // The trailing spacer keeps the delete button from sitting flush against the bottom
            // edge when scrolled to the end.
            Spacer(Modifier.height(8.dp))
        }
    }
}
