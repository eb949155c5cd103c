package com.priveren.app.backup

import java.io.File

/** Accepts regular files that are not symbolic links. */
internal object CreateBackupFileCheck : (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        if (!file.isFile) return false
        // isFile follows symlinks, so links to files need this separate check.
        if (java.nio.file.Files.isSymbolicLink(file.toPath())) return false
        return true
    }
}
