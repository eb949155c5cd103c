package com.priveren.app.backup

import java.io.File

/** Selects regular, non-symlink files for the restore's move-to-backup step. */
internal object RestoreNeededFileCheck : (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        if (!file.isFile) return false
        // isFile follows links, so symlinked files are dropped here, not moved.
        if (java.nio.file.Files.isSymbolicLink(file.toPath())) return false
        return true
    }
}
