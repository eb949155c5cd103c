/*
 * Builds a click handler that stores this character as the selected one.
 */
package com.priveren.app.console.pages

import androidx.compose.runtime.MutableState

internal fun SelectCharAction(
    char: CharCardInfo,
    selectedChar: MutableState<CharCardInfo?>,
): () -> Unit =
    { selectedChar.value = char }
