/*
 * Builds a click handler that flips the regex expansion flag on each call.
 */
package com.priveren.app.console.pages

import androidx.compose.runtime.MutableState

internal fun CharDetailRegexToggle(
    regexExpanded: MutableState<Boolean>,
): () -> Unit =
    { regexExpanded.value = !regexExpanded.value }
