/*
 * Holds the app's settings as mutable fields with built-in defaults, which load() overwrites from
 * the "settings" SharedPreferences. Each value falls back to its current value when its key is
 * absent, except coreRepo and nodePath, which fall back to values derived from the core's
 * package.json and the app's native library folder. Tests write these preferences before launching
 * the console so that load picks them up.
 */
package com.priveren.app.util

import android.content.Context
import java.io.File

/** The app's settings, kept in its "settings" preferences; runs and tests point them at this machine. */
object Settings {
    /** GitHub's API address; releases, downloads, archives and files are all fetched through it. */
    var githubApi = "https://api.github.com"

    /** The GitHub repository ("owner/name") of the core; by default the one its package.json names. */
    var coreRepo = ""

    /** The GitHub repository of the app's own releases. */
    var appRepo = "priveren/app"

    /** The node executable, shipped as a native library of the app. */
    var nodePath = ""

    /** The port the tavern server listens on. */
    var port = 8000

    fun load(ctx: Context) {
        val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The current value is passed as the default, so an absent key keeps the built-in address.
        githubApi = prefs.getString("github_api", githubApi)!!
        // Without a stored value the repository comes from package.json, which only exists once
        // the core has been unpacked; before that this yields "".
        coreRepo = prefs.getString("core_repo", null) ?: packageRepository(AssetExtractor.getCoreDir(ctx))
        appRepo = prefs.getString("app_repo", appRepo)!!
        // The default node path is libnode.so inside the app's native library folder.
        nodePath = prefs.getString("node_path", null) ?: File(ctx.applicationInfo.nativeLibraryDir, "libnode.so").path
        port = prefs.getInt("port", port)
    }

    /** "owner/name" of the GitHub repository in the core's package.json, or "" when it names none. */
    private fun packageRepository(coreDir: File): String {
        val json = runCatching { org.json.JSONObject(File(coreDir, "package.json").readText()) }.getOrNull() ?: return ""
        // Accepts repository either as an object with a url field or as a plain string.
        val url = json.optJSONObject("repository")?.optString("url") ?: json.optString("repository")
        return Regex("github\\.com[/:]([^/]+/[^/.]+)").find(url)?.groupValues?.get(1) ?: ""
    }
}
