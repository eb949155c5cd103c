package com.priveren.app.backup

import java.io.File

/** Orders backups newest first by last-modified time. */
internal class MediaStoreBackupsComparator : Comparator<File> {
    /**
     * A newer b gives a positive result, so b sorts first.
     */
    override fun compare(a: File, b: File): Int =
        compareValues(b.lastModified(), a.lastModified())
}
