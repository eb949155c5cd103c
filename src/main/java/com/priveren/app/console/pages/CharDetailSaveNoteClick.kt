/*
 * Ends editing and persists the draft: non-blank text is saved under the card's name, while blank
 * text deletes the stored note.
 */
package com.priveren.app.console.pages

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class CharDetailSaveNoteClick(
	private val ctx: Context,
	private val info: CharCardInfo,
	private val isEditingNote: MutableState<Boolean>,
	private val noteText: MutableState<String>,
	private val notesMap: MutableState<Map<String, String>>,
) : () -> Unit {
	override fun invoke() {
		isEditingNote.value = false
		if (noteText.value.isNotBlank()) {
			saveNote(ctx, info.name, noteText.value)
			// A fresh map copy is assigned so the state sees a new value and recomposes.
			notesMap.value = notesMap.value.toMutableMap().apply { put(info.name, noteText.value) }
		} else {
			deleteNote(ctx, info.name)
			notesMap.value = notesMap.value.toMutableMap().apply { remove(info.name) }
		}
		Toast.makeText(ctx, "备注已保存", Toast.LENGTH_SHORT).show()
	}
}
