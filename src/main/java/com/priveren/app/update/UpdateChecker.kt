package com.priveren.app.update

import com.priveren.app.util.Settings
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The core's releases on GitHub. */
object UpdateChecker {
    data class ReleaseInfo(val version: String, val changelog: String, val zipballUrl: String)

    /** Every release, newest first; null when they cannot be fetched. */
    suspend fun fetchAllReleases(): List<ReleaseInfo>? = runCatching {
        githubReleases(Settings.coreRepo).map { ReleaseInfo(it.getString("tag_name").removePrefix("v"), it.str("body"), it.getString("zipball_url")) }
    }.getOrNull()

    /**
     * Lays the release archive [zip] (one top folder holding the program) into [coreDir]: unpacked aside first, then
     * every entry of the core but data/ is replaced by the archive's, so a bad archive leaves the old core whole.
     */
    fun install(zip: File, staging: File, coreDir: File) {
        staging.deleteRecursively()
        ZipInputStream(zip.inputStream()).use { zin ->
            for (entry in generateSequence { zin.nextEntry }) {
                val rel = entry.name.substringAfter('/')
                if (rel.isEmpty()) continue
                val out = File(staging, rel)
                if (!out.canonicalPath.startsWith(staging.canonicalPath + File.separator)) throw IOException("非法路径：${entry.name}")
                if (entry.isDirectory) out.mkdirs() else out.apply { parentFile!!.mkdirs() }.outputStream().use { zin.copyTo(it) }
            }
        }
        if (!File(staging, "package.json").isFile) throw IOException("压缩包中没有 package.json")
        coreDir.mkdirs()
        coreDir.listFiles()!!.filter { it.name != "data" }.forEach { it.deleteRecursively() }
        staging.listFiles()!!.filter { it.name != "data" }.forEach { if (!it.renameTo(File(coreDir, it.name))) it.copyRecursively(File(coreDir, it.name), true) }
    }
}

/** The releases of GitHub repository [repo] ("owner/name"), newest first, through Settings.githubApi; throws on failure. */
internal suspend fun githubReleases(repo: String): List<JSONObject> = withContext(Dispatchers.IO) {
    val conn = URL("${Settings.githubApi}/repos/$repo/releases").openConnection() as HttpURLConnection
    try {
        conn.setRequestProperty("Accept", "application/vnd.github+json")
        if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
        val list = JSONArray(conn.inputStream.bufferedReader().readText())
        List(list.length()) { list.getJSONObject(it) }
    } finally {
        conn.disconnect()
    }
}

/** The string at [key], "" when it is missing or null. */
internal fun JSONObject.str(key: String): String = if (isNull(key)) "" else getString(key)
