package com.priveren.app.backup

import java.io.File

/** Counts only regular files that are not symbolic links when measuring a directory's size. */
internal object DirSizeFileCheck : (File) -> Boolean {
    override fun invoke(file: File): Boolean {
        if (!file.isFile) return false
        // isFile follows links, so links to files are excluded by this check.
        if (java.nio.file.Files.isSymbolicLink(file.toPath())) return false
        return true
    }
}
