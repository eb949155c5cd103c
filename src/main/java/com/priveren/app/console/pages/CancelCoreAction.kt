/*
 * Callable that returns the current cancel flag from shared Compose state.
 */
package com.priveren.app.console.pages

import androidx.compose.runtime.MutableState

class CancelCoreAction(
    private val cancelCore: MutableState<Boolean>
) : () -> Boolean {
    override fun invoke(): Boolean {
        return cancelCore.value
    }
}
