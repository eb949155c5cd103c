package com.priveren.app.backup

/** What a backup holds, kept beside it. */
data class BackupMetadata(val fileCount: Int, val totalSizeBytes: Long, val source: String)
