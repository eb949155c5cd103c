/*
 * Unpacks a zip stream into a folder, resolving every entry path and throwing an IOException on
 * the first one that lands outside the folder; entries written before that remain.
 */
package com.priveren.app.util

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/** Unpacks the zip [input] into [dir]; an entry that would land outside [dir] stops it with an IOException. */
fun unzip(input: InputStream, dir: File) {
    // The canonical base is compared with canonical entry paths, so "." and ".." segments are
    // resolved before the check.
    val base = dir.canonicalPath
    ZipInputStream(input.buffered()).use { zip ->
        for (entry in generateSequence { zip.nextEntry }) {
            val out = File(dir, entry.name).canonicalFile
            // "../x" under /f/core resolves to /f/x and fails; the appended separator stops a
            // sibling such as /f/core2 from passing the prefix test.
            if (out.path != base && !out.path.startsWith(base + File.separator)) throw IOException("压缩包含越界路径: ${entry.name}")
            if (entry.isDirectory) out.mkdirs() else out.apply { parentFile!!.mkdirs() }.outputStream().use { zip.copyTo(it) }
        }
    }
}
