package com.priveren.app.console

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One row of the files page. */
data class FileItem(val file: File, val name: String = file.name, val extension: String = file.extension)

/** File access for the files page. */
class FileManager {
    suspend fun readText(file: File): Result<String> = withContext(Dispatchers.IO) { runCatching { file.readText() } }

    suspend fun writeText(file: File, text: String): Result<Unit> = withContext(Dispatchers.IO) { runCatching { file.writeText(text) } }

    /** The entries of [dir]: folders first, then files, each by name. */
    suspend fun list(dir: File): List<FileItem> = withContext(Dispatchers.IO) {
        val files = dir.listFiles() ?: throw IOException("无法读取 ${dir.name}")
        files.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })).map { FileItem(it) }
    }
}
