package com.priveren.app.util

import android.content.Context
import java.io.File

/** Lays out the bundled core (the tavern server's files) under the app's own files. */
object AssetExtractor {
    /** The core folder: the server's files and its data/default-user tree. */
    fun getCoreDir(ctx: Context): File = File(ctx.filesDir, "core")
}
