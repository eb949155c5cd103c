package com.priveren.app.backup

import java.io.File

/** Accepts regular files that are not symbolic links. */
internal object CreateBackupFileCheck3 : (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        if (!file.isFile) return false
        // isFile follows links; this rejects links whose target is a regular file.
        if (java.nio.file.Files.isSymbolicLink(file.toPath())) return false
        return true
    }
}
