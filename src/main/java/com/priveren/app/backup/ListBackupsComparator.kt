package com.priveren.app.backup

import java.io.File

/** Orders backups newest first by last-modified time. */
internal class ListBackupsComparator : Comparator<File> {
    /**
     * Arguments swapped for descending order; missing files report 0, so sort last.
     */
    override fun compare(a: File, b: File): Int =
        compareValues(b.lastModified(), a.lastModified())
}
