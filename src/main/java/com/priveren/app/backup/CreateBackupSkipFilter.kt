package com.priveren.app.backup

import java.io.File
import java.nio.file.Files

/**
 * Accepts regular, non-symlink files whose path is not excluded by the skip sets.
 */
internal class CreateBackupSkipFilter(
    private val skipFiles: Set<String>,
    private val skipNames: Set<String>,
) : (File) -> Boolean {

    override fun invoke(file: File): Boolean {
        if (!file.isFile) return false
        if (Files.isSymbolicLink(file.toPath())) return false

        val path = file.absolutePath
        // Substring test: an entry matches anywhere in the absolute path, even inside a name.
        if (skipFiles.any { path.contains(it) }) return false
        // Segments here must match a name exactly.
        if (path.split("/").any { it in skipNames }) return false

        return true
    }
}
