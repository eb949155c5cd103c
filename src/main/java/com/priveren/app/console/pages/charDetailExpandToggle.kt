/*
 * Flips the shared Boolean state; each call alternates its value.
 */
package com.priveren.app.console.pages

import androidx.compose.runtime.MutableState

internal fun charDetailExpandToggle(expanded: MutableState<Boolean>) {
    expanded.value = !expanded.value
}
