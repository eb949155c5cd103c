/*
 * Maps a list index to its item's key through the supplied key function.
 */
package com.priveren.app.console.pages

internal class CharactersTabItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) {
    operator fun invoke(i: Int): Any? = key(items[i])
}
