/*
 * Copies every edited text value straight into the shared draft note.
 */
package com.priveren.app.console.pages

import androidx.compose.runtime.MutableState

internal class CharDetailNoteTextChange(
	private val noteText: MutableState<String>,
) : (String) -> Unit {
	override fun invoke(it: String) {
		noteText.value = it
	}
}
