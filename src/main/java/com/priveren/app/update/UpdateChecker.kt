/*
 * Lists the core's GitHub releases and lays a downloaded release archive over the core directory,
 * keeping its data folder. The shared helpers below build the GitHub API request, fail on any
 * answer but 200, and read JSON strings that may be null. A failed fetch gives null here, while
 * the app's list throws.
 */
package com.priveren.app.update

import com.priveren.app.util.Settings
import com.priveren.app.util.unzip
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The core's releases on GitHub. */
object UpdateChecker {
    data class ReleaseInfo(val version: String, val changelog: String, val zipballUrl: String)

    /** Every release, newest first; null when they cannot be fetched. */
    suspend fun fetchAllReleases(): List<ReleaseInfo>? = runCatching {
        /**
         * Tags lose a leading "v", so "v1.2.0" becomes version "1.2.0".
         */
        githubReleases(Settings.coreRepo).map { ReleaseInfo(it.getString("tag_name").removePrefix("v"), it.str("body"), it.getString("zipball_url")) }
    }.getOrNull()

    /**
     * Lays the release archive [zip] (one top folder holding the program) into [coreDir]: unpacked aside first, then
     * every entry of the core but data/ is replaced by the archive's, so a bad archive leaves the old core whole.
     */
    fun install(zip: File, staging: File, coreDir: File) {
        staging.deleteRecursively()
        unzip(zip.inputStream(), staging)
        // If the archive holds exactly one directory, that directory is the program; otherwise the
        // staging folder itself is.
        val program = staging.listFiles().orEmpty().singleOrNull()?.takeIf { it.isDirectory } ?: staging
        // The check comes before coreDir is touched, so an archive without package.json leaves the
        // old core in place.
        if (!File(program, "package.json").isFile) throw IOException("压缩包中没有 package.json")
        coreDir.mkdirs()
        coreDir.listFiles()!!.filter { it.name != "data" }.forEach { it.deleteRecursively() }
        // Renaming moves each entry cheaply; if renaming fails, a copy with overwrite is made
        // instead.
        program.listFiles()!!.filter { it.name != "data" }.forEach { if (!it.renameTo(File(coreDir, it.name))) it.copyRecursively(File(coreDir, it.name), true) }
    }
}

/** The releases of GitHub repository [repo] ("owner/name"), newest first, through Settings.githubApi; throws on failure. */
internal suspend fun githubReleases(repo: String): List<JSONObject> = withContext(Dispatchers.IO) {
    val list = githubGet(repo, "/releases", "application/vnd.github+json").use { JSONArray(it.bufferedReader().readText()) }
    List(list.length()) { list.getJSONObject(it) }
}

/** GET /repos/[repo][rest] of Settings.githubApi; fails unless it answers 200. */
internal fun githubGet(repo: String, rest: String, accept: String): InputStream {
    // Trailing slashes are trimmed from the base, so a base ending in "/" does not give a double
    // slash before /repos.
    val conn = URL("${Settings.githubApi.trimEnd('/')}/repos/$repo$rest").openConnection() as HttpURLConnection
    conn.connectTimeout = 15_000
    conn.readTimeout = 60_000
    conn.setRequestProperty("Accept", accept)
    val code = conn.responseCode
    // The caller owns the returned stream and must close it.
    if (code == 200) return conn.inputStream
    conn.disconnect()
    throw IOException(if (code == 404) "找不到 $repo (HTTP 404)" else "请求失败: HTTP $code")
}

/** The string at [key], "" when it is missing or null. */
internal fun JSONObject.str(key: String): String = if (isNull(key)) "" else getString(key)
