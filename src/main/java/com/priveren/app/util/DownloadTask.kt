package com.priveren.app.util

/** One file download that can be cancelled. */
class DownloadTask {
    fun cancel(): Unit = TODO("issue #4")
}
