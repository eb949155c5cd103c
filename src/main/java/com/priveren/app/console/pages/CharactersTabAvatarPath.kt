/*
 * A function-like object that returns a character card's avatar path.
 */
package com.priveren.app.console.pages

internal object CharactersTabAvatarPath {
    operator fun invoke(it: CharCardInfo) = it.avatarPath
}
