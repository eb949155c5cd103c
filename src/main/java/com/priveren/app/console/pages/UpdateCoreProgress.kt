/*
 * Writes a progress value and a phase label into shared Compose state together.
 */
package com.priveren.app.console.pages

import androidx.compose.runtime.MutableState

fun updateCoreProgress(
    updateProgress: MutableState<Float>,
    updatePhase: MutableState<String>,
    prog: Float,
    phase: String
) {
    updateProgress.value = prog
    updatePhase.value = phase
}
