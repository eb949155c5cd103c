package com.priveren.app.backup

import java.io.File

/** Accepts regular files that are not symbolic links. */
internal object CreateBackupFileCheck2 : (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        if (!file.isFile) return false
        // Links pass isFile when their target is a file; reject them here.
        if (java.nio.file.Files.isSymbolicLink(file.toPath())) return false
        return true
    }
}
