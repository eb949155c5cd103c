/*
 * Callable that only hides the cancel-download dialog and leaves the download state untouched.
 */
package com.priveren.app.console.pages

import androidx.compose.runtime.MutableState

class CloseCancelDialogAction(
    private val showCancelDownload: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCancelDownload.value = false
    }
}
