package com.priveren.app.util

import android.content.Context

/** The app's settings, kept in its "settings" preferences; runs and tests point them at this machine. */
object Settings {
    /** GitHub's API address; releases, downloads and archives are all fetched through it. */
    var githubApi = "https://api.github.com"

    fun load(ctx: Context) {
        val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
        githubApi = prefs.getString("github_api", githubApi)!!
    }
}
