/*
 * Opens the delete confirmation by raising its flag; nothing is deleted here.
 */
package com.priveren.app.console.pages

import androidx.compose.runtime.MutableState

internal class CharDetailDeleteClick(
	private val showDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		showDeleteConfirm.value = true
	}
}
