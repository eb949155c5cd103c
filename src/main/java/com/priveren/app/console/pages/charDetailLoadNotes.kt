package com.priveren.app.console.pages

import android.content.Context

/** Load character notes */
internal suspend fun charDetailLoadNotes(ctx: Context): Map<String, String> =
    loadAllNotes(ctx)
