/*
 * Streams a zip archive's entries into targetDir one at a time and reports back through Compose
 * state. Each entry name is checked against the target's canonical path before anything is written
 * for it. Directory entries only create folders, while file entries are copied unless the file
 * exists and overwrite is off. State updates switch to the main dispatcher, and the caller runs
 * this on IO. The run ends in finishExtract on success or showExtractError on any exception.
 */
package com.priveren.app.console.pages

import android.content.Context

import androidx.compose.runtime.MutableState

import com.priveren.app.console.FileItem
import com.priveren.app.console.FileManager

import java.io.BufferedInputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun extractZipEntries(
    scope: CoroutineScope,
    actionError: MutableState<String?>,
    isDecompressing: MutableState<Boolean>,
    decompressPhase: MutableState<String>,
    targetDir: File, item: FileItem,
    decompressOverwrite: MutableState<Boolean>,
    ctx: Context,
    decompressTarget: MutableState<FileItem?>,
    fm: FileManager,
    isLoading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    currentDir: MutableState<File>,
    items: MutableState<List<FileItem>>,
    selectMode: MutableState<Boolean>,
    selectedPaths: MutableState<Set<String>>
) {
    // One try covers opening the stream, every entry and the final callback, so any failure ends
    // the run while entries already written stay on disk.
    try {
        targetDir.mkdirs()
        var done = 0
        // use closes the archive stream even when the path check below returns early.
        ZipInputStream(
            BufferedInputStream(
                item.file.inputStream(), DEFAULT_BUFFER_SIZE
            )
        ).use { zis ->
            var entry: ZipEntry? = zis.nextEntry
            while (entry != null) {
                val ze = entry
                // File(parent, child) joins the raw entry name, so with targetDir /a/out an entry
                // ../x resolves to /a/x and fails the check below; the appended separator also
                // rejects a sibling such as /a/outer.
                val outFile = File(targetDir, ze.name)
                // Reject entries that resolve outside the target directory
                if (!outFile.canonicalPath.startsWith(targetDir.canonicalPath + File.separator) &&
                    outFile.canonicalPath != targetDir.canonicalPath) {
                    // The first escaping entry stops the whole run and its busy state. Files already
                    // written stay, and finishExtract is not reached.
                    withContext(Dispatchers.Main) { reportZipSlip(ze, actionError); isDecompressing.value = false }
                    return
                }
                if (ze.isDirectory) {
                    outFile.mkdirs()
                } else {
                    // The overwrite flag is read again for each entry; a skipped file's data is
                    // discarded by closeEntry.
                    if (!outFile.exists() || decompressOverwrite.value) {
                        // Parents are created because an archive may list a file before its
                        // directory entry, or without one.
                        outFile.parentFile?.mkdirs()
                        outFile.outputStream().use { out ->
                            zis.copyTo(out)
                        }
                    }
                }
                zis.closeEntry()
                // done counts every entry, including directories and skipped files, so 120 entries
                // give progress updates at 50 and 100 only.
                done++
                // Refresh the progress text every 50 entries
                if (done % 50 == 0) withContext(Dispatchers.Main) { updateDecompressProgress(done, decompressPhase) }
                entry = zis.nextEntry
            }
        }
        // Reached only when every entry passed the path check.
        withContext(Dispatchers.Main) {
            finishExtract(ctx, isDecompressing, decompressTarget, scope, fm, isLoading, loadError, currentDir, items, selectMode, selectedPaths)
        }
    } catch (e: Exception) { withContext(Dispatchers.Main) { showExtractError(e, actionError, isDecompressing) } }
}
