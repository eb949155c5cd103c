/*
 * Lists the app's own releases from its GitHub repository and installs a downloaded APK with the
 * platform PackageInstaller. The install writes the APK into a session, commits it, and listens
 * for the result through a broadcast meant only for that session.
 */
package com.priveren.app.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import com.priveren.app.util.Settings
import java.io.File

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
    suspend fun fetchAllReleases(): List<AppRelease> = githubReleases(Settings.appRepo).map { r ->
        val assets = r.getJSONArray("assets").let { a -> List(a.length()) { a.getJSONObject(it) } }
        /**
         * Takes the first asset whose name ends in .apk; with none, apkName and directDownloadUrl
         * become "".
         */
        val apk = assets.firstOrNull { it.getString("name").endsWith(".apk") }
        /**
         * Sizes are bytes divided by 1048576, so 5242880 bytes gives 5.0 MB.
         */
        AppRelease(
            r.getString("tag_name").removePrefix("v"), r.str("body"), r.str("name"), r.str("published_at"),
            assets.map { Asset(it.getString("name"), it.getLong("size") / 1048576.0) },
            apk?.getString("name") ?: "", apk?.getString("browser_download_url") ?: "",
        )
    }

    /**
     * Hands [apk] to the system installer in a PackageInstaller session; when the system asks for the user's
     * confirmation, its screen is started.
     */
    fun install(ctx: Context, apk: File) {
        val app = ctx.applicationContext
        val installer = app.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        // The action includes the session id, so each receiver hears only its own install's
        // result.
        val action = "${app.packageName}.INSTALL_STATUS.$id"
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // A one-shot receiver: it unregisters on the first status it gets.
                app.unregisterReceiver(this)
                // Only a request for user action gets a reply; every other status is ignored here.
                if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    @Suppress("DEPRECATION") val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                    app.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        installer.openSession(id).use { session ->
            session.openWrite("app.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // fsync flushes the written bytes before the session is committed.
                session.fsync(out)
            }
            val status = Intent(action).setPackage(app.packageName)
            // The status Intent goes only to this package, and the PendingIntent's request code is
            // the session id.
            session.commit(PendingIntent.getBroadcast(app, id, status, PendingIntent.FLAG_MUTABLE).intentSender)
        }
    }
}
