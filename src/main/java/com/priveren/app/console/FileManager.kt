package com.priveren.app.console

import java.io.File

/** One row of the files page. */
data class FileItem(val file: File, val name: String = file.name, val extension: String = file.extension)

/** File access for the files page. */
class FileManager {
    fun readText(file: File): Result<String> = TODO("issue #7")

    fun writeText(file: File, text: String): Result<Unit> = TODO("issue #7")
}
