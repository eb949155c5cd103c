/*
 * Drives the console's update page against a local server that startGitHub runs over a temporary
 * folder, where each release sits under owner/repo/releases/<tag> with release.json and either a
 * source tree or APK assets. withGitHub starts that server, opens the update tab and waits for it
 * to settle, runs the test's block, and always ends the server afterwards. The core tests seed the
 * core dir with a package.json that names the repository. The app test picks its repo through
 * app_repo, one test checks error texts with the server down, and the last one checks version
 * ordering.
 */
package com.priveren.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.priveren.app.console.pages.isNewer
import com.priveren.app.console.pages.isNewerVersion
import com.priveren.app.util.AssetExtractor
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * This creates the parent folders first, so deep release paths need no setup. It returns the
     * File so that bytes can replace the text afterwards, as the APK assets do.
     */
    private fun File.put(path: String, text: String) = File(this, path).apply { parentFile!!.mkdirs(); writeText(text) }
    /**
     * Fetching nodes instead of asserting returns false rather than throwing, so settle conditions
     * can poll with it, and substring matching finds labels inside longer texts.
     */
    private fun ComposeUiTest.has(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performClick()

    /** The app list's refresh button: the one clickable without a text or a description. */
    private val appRefresh = hasClickAction() and
        /**
         * This leaves out every node with a Text or ContentDescription; onNode(appRefresh) fails
         * if any other unlabelled clickable appears.
         */
        SemanticsMatcher("unlabelled") { SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config }

    private fun withGitHub(root: File, block: ComposeUiTest.() -> Unit) {
        val github = startGitHub(root)
        try {
            withConsole { click("更新"); settle(); block() }
        } finally {
            // The server is ended even when an assertion in the block throws.
            github.destroy()
        }
    }

    @Test
    fun coreReleasesListedCancelledAndInstalled() {
        // Each package.json names tavern/server, the same folder the releases are laid out under.
        val pkg = { v: String -> """{"version":"$v","repository":"https://github.com/tavern/server"}""" }
        for ((tag, day) in listOf("1.0.0" to 1, "1.1.0" to 2)) {
            val release = File(tmp.root, "tavern/server/releases/$tag")
            // day fills the last digit of published_at, so 1.1.0 is published one day after 1.0.0.
            release.put("release.json", """{"body":"notes $tag","published_at":"2024-01-0${day}T00:00:00Z"}""")
            release.put("source/package.json", pkg(tag))
            release.put("source/server.js", "// $tag")
        }
        // 2 shl 20 is 2 MiB of seeded random bytes, which keeps the 1.1.0 download going long
        // enough to be cancelled.
        File(tmp.root, "tavern/server/releases/1.1.0/source/big.bin").writeBytes(Random(1).nextBytes(2 shl 20))
        val core = AssetExtractor.getCoreDir(app)
        core.put("package.json", pkg("1.0.0"))
        core.put("server.js", "// 1.0.0")
        // old.js is in no release, so it must be gone after the install; settings.json under data
        // must survive both the cancel and the install.
        core.put("old.js", "old")
        core.put("data/default-user/settings.json", "{}")
        withGitHub(tmp.root) {
            onNodeWithText("核心版本：1.0.0").assertExists()
            onNodeWithContentDescription("刷新").performClick()
            settle(10_000) { has("v1.1.0") }
            for (text in listOf("v1.0.0", "当前", "notes 1.1.0", "已安装")) onNodeWithText(text).assertExists()

            click("升级")
            settle(10_000) { has("下载中") }
            click("取消更新")
            // The wait also needs the cancel button to be gone, so the cancelled job has finished
            // before any files are checked.
            settle(10_000) { has("已取消") && !has("取消更新") }
            assertEquals("old", File(core, "old.js").readText())
            assertEquals(pkg("1.0.0"), File(core, "package.json").readText())
            // Cancelling must delete the partial core-update.zip from the cache and leave the old
            // core files untouched.
            assertFalse(File(app.cacheDir, "core-update.zip").exists())

            click("检查更新")
            settle(10_000) { has("发现新版本 v1.1.0") }
            click("立即更新")
            settle(10_000) { has("核心版本：1.1.0") }
            onNodeWithText("更新完成").assertExists()
            assertEquals("// 1.1.0", File(core, "server.js").readText())
            // The install replaces the program files as a whole and drops old.js, while
            // data/default-user is kept.
            assertFalse(File(core, "old.js").exists())
            assertEquals("{}", File(core, "data/default-user/settings.json").readText())
        }
    }

    @Test
    fun releaseWithoutProgramLeavesCoreAndReportsError() {
        // This release has a server.js but no package.json and no release.json.
        File(tmp.root, "tavern/server/releases/2.0.0").put("source/server.js", "// 2.0.0")
        val core = AssetExtractor.getCoreDir(app)
        core.put("package.json", """{"version":"1.0.0","repository":"https://github.com/tavern/server"}""")
        core.put("server.js", "// 1.0.0")
        withGitHub(tmp.root) {
            onNodeWithContentDescription("刷新").performClick()
            settle(10_000) { has("v2.0.0") }
            click("升级")
            settle(10_000) { has("更新失败：压缩包中没有 package.json") }
            // The failed install must leave the core's files and the shown version as they were.
            assertEquals("// 1.0.0", File(core, "server.js").readText())
            onNodeWithText("核心版本：1.0.0").assertExists()
        }
    }

    @Test
    fun appReleasesListedDownloadCancelledAndInstalled() {
        // 1 shl 20 is 1 MiB; both releases share these bytes, so the final comparison checks that
        // the whole file arrived.
        val apk = Random(2).nextBytes(1 shl 20)
        for ((tag, day) in listOf("1.0.0" to 1, "1.1.0" to 2)) {
            val release = File(tmp.root, "me/app/releases/$tag")
            release.put("release.json", """{"name":"Release $tag","published_at":"2024-02-0${day}T00:00:00Z"}""")
            // put first writes an empty file to create the folders, then writeBytes replaces it
            // with the APK.
            release.put("assets/app-$tag.apk", "").writeBytes(apk)
        }
        // app_repo points the app release list at the me/app folder.
        app.getSharedPreferences("settings", 0).edit().putString("app_repo", "me/app").commit()
        withGitHub(tmp.root) {
            onNodeWithText("应用版本：1.0.0").assertExists()
            onNode(appRefresh).performClick()
            settle(10_000) { has("(当前)") }
            for (text in listOf("1.0.0", "1.1.0", "Release 1.1.0", "v1.1.0")) onNodeWithText(text).assertExists()

            val file = File(app.cacheDir, "app-1.1.0.apk")
            click("下载")
            settle(10_000) { has("下载中") }
            // The APK file exists as soon as the download starts, so its absence after cancelling
            // means something.
            assertTrue(file.exists())
            // No idling of the main looper between the clicks, so the download cannot finish meanwhile.
            click("取消下载")
            // This click answers the confirmation that asking to cancel brings up.
            click("确定")
            settle(1000)
            assertFalse(file.exists())
            assertFalse(has("下载中"))

            click("下载")
            settle(10_000) { has("已交给系统安装") }
            assertArrayEquals(apk, file.readBytes())
            // A single PackageInstaller session shows the downloaded APK was handed to the system
            // installer once.
            assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        }
    }

    @Test
    fun listsAndCheckReportGitHubDown() {
        val github = startGitHub(tmp.root)
        github.destroy()
        // Waiting for the ended server to exit leaves nothing answering, so every fetch fails.
        github.waitFor()
        withConsole {
            click("更新")
            settle()
            onNodeWithContentDescription("刷新").performClick()
            click("检查更新")
            onNode(appRefresh).performClick()
            // All three requests are sent before waiting, and the condition needs all three error
            // texts, so both lists and the check each report their own failure.
            settle(10_000) { has("获取版本失败：") && has("获取失败") && has("检查更新失败") }
            onNodeWithText("获取失败，请检查网络/代理设置").assertExists()
            onNodeWithText("检查更新失败，请检查网络/代理设置").assertExists()
        }
    }

    @Test
    fun versionsCompareNumerically() {
        // Parts compare as numbers, so 10 is newer than 9.
        assertTrue(isNewer("1.10.0", "1.9.2"))
        assertFalse(isNewer("1.9.2", "1.10.0"))
        // A leading v is ignored.
        assertTrue(isNewer("v2.0", "1.99.99"))
        assertTrue(isNewer("1.2.1", "v1.2"))
        // Missing trailing parts count as zero, so 1.2 and 1.2.0 are equal and neither is newer.
        assertFalse(isNewer("v1.2.0", "1.2"))
        assertFalse(isNewer("1.2", "1.2.0"))
        // A suffix such as -beta does not make a version newer than the same numbers without it.
        assertFalse(isNewer("1.2.0-beta", "1.2.0"))
        assertTrue(isNewerVersion("1.0.10", "1.0.9"))
    }
}
