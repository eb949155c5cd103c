/*
 * Leaves note editing without saving and resets the draft to the note stored under the card's
 * name, or empty if none.
 */
package com.priveren.app.console.pages

import androidx.compose.runtime.MutableState

internal class CharDetailCancelEditClick(
	private val info: CharCardInfo,
	private val isEditingNote: MutableState<Boolean>,
	private val notesMap: MutableState<Map<String, String>>,
	private val noteText: MutableState<String>,
) : () -> Unit {
	override fun invoke() {
		isEditingNote.value = false
		noteText.value = notesMap.value[info.name] ?: ""
	}
}
