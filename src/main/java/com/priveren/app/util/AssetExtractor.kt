/*
 * Unpacks the bundled core archive from the app's assets into the core folder, once, using the
 * presence of package.json as the marker that the core is already laid out. The archive is read
 * twice: a first pass only counts entries, so the second, extracting pass can report a fraction
 * after each entry. When unpacking ends, NodeState's progress is set to full with an empty label.
 */
package com.priveren.app.util

import android.content.Context
import com.priveren.app.node.NodeState
import com.priveren.app.tavernProgress
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lays out the bundled core (the tavern server's files) under the app's own files. */
object AssetExtractor {
    private const val CORE_ARCHIVE = "core.zip"

    /** The core folder: the server's files and its data/default-user tree. */
    fun getCoreDir(ctx: Context): File = File(ctx.filesDir, "core")

    /**
     * Unpacks the bundled core archive into the core folder when the core is not there yet (no package.json),
     * reporting each entry through tavernProgress; files already in the folder that the archive lacks are kept.
     */
    suspend fun extractIfNeeded(ctx: Context) = withContext(Dispatchers.IO) {
        val coreDir = getCoreDir(ctx)
        // The check runs before anything is written, so a core folder without package.json is
        // unpacked again over whatever it holds.
        if (File(coreDir, "package.json").exists()) return@withContext
        // A ZipInputStream cannot rewind, so the asset is opened once for counting and again for
        // extracting; with 200 entries, the 50th reports 0.25.
        val total = ZipInputStream(ctx.assets.open(CORE_ARCHIVE)).use { zis -> generateSequence { zis.nextEntry }.count() }
        ZipInputStream(ctx.assets.open(CORE_ARCHIVE)).use { zis ->
            var done = 0
            // generateSequence ends when nextEntry returns null, that is, after the last entry.
            for (entry in generateSequence { zis.nextEntry }) {
                val out = File(coreDir, entry.name)
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    // copyTo reads only the current entry, because ZipInputStream reports end of
                    // stream at each entry's boundary.
                    out.outputStream().use { zis.copyTo(it) }
                }
                tavernProgress(++done / total.toFloat(), "解压核心文件")
            }
        }
        NodeState.setProgress(1f, "")
    }
}
