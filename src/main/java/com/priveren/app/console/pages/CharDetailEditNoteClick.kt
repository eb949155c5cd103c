/*
 * Switches the card detail into note-editing mode by raising the flag.
 */
package com.priveren.app.console.pages

import androidx.compose.runtime.MutableState

internal class CharDetailEditNoteClick(
	private val isEditingNote: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		isEditingNote.value = true
	}
}
