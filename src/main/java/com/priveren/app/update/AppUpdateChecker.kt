package com.priveren.app.update

/** The app's own releases on GitHub. */
object AppUpdateChecker {
    data class Asset(val name: String, val sizeMB: Double)

    data class AppRelease(
        val version: String,
        val changelog: String,
        val description: String,
        val publishedAt: String,
        val assets: List<Asset>,
        val apkName: String,
        val directDownloadUrl: String,
    )

    /** Every release, newest first; throws when they cannot be fetched. */
    suspend fun fetchAllReleases(): List<AppRelease> = TODO("issue #4")
}
