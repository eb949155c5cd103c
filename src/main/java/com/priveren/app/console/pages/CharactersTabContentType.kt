/*
 * Declares a callable singleton whose call maps every argument to null.
 */
package com.priveren.app.console.pages

/**
 * Always returns null, whatever argument it receives, including null itself.
 */
internal object CharactersTabContentType {
    operator fun invoke(it: Any?): Nothing? = null
}
