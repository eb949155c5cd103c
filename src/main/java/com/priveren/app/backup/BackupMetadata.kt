package com.priveren.app.backup

/** What a backup holds, stored inside its zip as backup_metadata.json. */
data class BackupMetadata(val fileCount: Int, val totalSizeBytes: Long, val source: String)
