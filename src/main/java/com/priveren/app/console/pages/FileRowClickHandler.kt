/*
 * Adapts a no-argument callback to a Boolean listener, discarding the checked value.
 */
package com.priveren.app.console.pages

internal class FileRowClickHandler(private val onClick: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) { onClick() }
}
