package com.priveren.app.update

/** The core's releases on GitHub. */
object UpdateChecker {
    data class ReleaseInfo(val version: String, val changelog: String)

    /** Every release, newest first; null when they cannot be fetched. */
    suspend fun fetchAllReleases(): List<ReleaseInfo>? = TODO("issue #4")
}
