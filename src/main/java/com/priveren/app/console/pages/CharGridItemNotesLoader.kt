/*
 * Returns a suspend lambda that loads all notes for the given context.
 */
package com.priveren.app.console.pages

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal fun CharGridItemNotesLoader(
    ctx: Context,
): suspend CoroutineScope.() -> Map<String, String> =
    { loadAllNotes(ctx) }
