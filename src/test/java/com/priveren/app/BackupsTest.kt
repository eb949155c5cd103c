/*
 * Drives the console's backups page under Robolectric and Compose: each test seeds files in the
 * core folder or in the backup folder, opens the console with withConsole, switches to the "备份"
 * page and clicks through it. Waits go through settle, on toasts or on nodes appearing, and
 * assertions then check the files on disk and the contents of the archives. The zip helper writes
 * test archives, optionally with a BackupManager.META entry holding metadata JSON. The restore
 * test also needs a node executable on the PATH, because it starts the real server.
 */
package com.priveren.app

import android.os.Environment
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.priveren.app.backup.BackupManager
import com.priveren.app.backup.BackupMetadata
import com.priveren.app.console.pages.stopNodeRunner
import com.priveren.app.node.NodeState
import com.priveren.app.util.AssetExtractor
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BackupsTest {
    /**
     * Getters rather than stored values, so each use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val core get() = AssetExtractor.getCoreDir(app)
    private val dir get() = BackupManager.backupDir(app)

    /**
     * Creates parent folders first, so deep paths can be seeded in one call.
     */
    private fun put(base: File, path: String, text: String) = File(base, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * The META entry, when given, is written first, ahead of the content entries.
     */
    private fun zip(f: File, meta: String?, vararg entries: Pair<String, String>) = f.apply {
        parentFile!!.mkdirs()
        ZipOutputStream(outputStream()).use { z ->
            (listOfNotNull(meta?.let { BackupManager.META to it }) + entries).forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) }
        }
    }

    /**
     * Null until any toast has been shown, which is why waitToast tests for true explicitly.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * The page is opened from its "备份" tab, then the wait lasts until the given text is on screen.
     */
    private fun ComposeUiTest.openPage(shown: String) {
        onNodeWithText("备份").performClick()
        settle(5000) { onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun ComposeUiTest.waitToast(prefix: String) = settle(10000) { toast()?.startsWith(prefix) == true }

    @Test
    fun createBackupLeavesOutSkippedNamesAndLinks() {
        val user = File(core, "data/default-user")
        put(user, "chats/a.jsonl", "hello")
        put(user, "settings.json", "{}")
        // Entries under node_modules, _cache and thumbnails must be left out of the backup.
        for (skipped in listOf("node_modules/x.js", "_cache/y", "thumbnails/z.png")) put(user, skipped, "skip")
        // A file link and a folder link, neither of which may appear in the archive.
        Files.createSymbolicLink(File(user, "link.json").toPath(), File(user, "settings.json").toPath())
        Files.createSymbolicLink(File(user, "linkdir").toPath(), File(user, "chats").toPath())
        withConsole {
            openPage("暂无备份")
            onNodeWithText("创建备份").performClick()
            waitToast("已创建")
            val zip = dir.listFiles()!!.single()
            // The name is TavernBackup_ followed by an 8-digit date and a 6-digit time.
            assert(zip.name.matches(Regex("TavernBackup_\\d{8}_\\d{6}\\.zip"))) { zip.name }
            val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() }
            // Only the meta entry and the two regular files: the skipped folders and both links
            // are absent.
            assertEquals(setOf(BackupManager.META, "data/default-user/chats/a.jsonl", "data/default-user/settings.json"), names)
            // Two files with "hello" (5 bytes) and "{}" (2 bytes) give 7 bytes in total.
            assertEquals(BackupMetadata(2, 7, "app"), BackupManager.metadata(zip))
            // 7 bytes round down to "0 MB" in the row text.
            settle(5000) { onAllNodesWithText("2 文件 · 0 MB").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun backupsListNewestFirstThenDownloads() {
        // The modification times fix the order: "new" at 2,000,000 must be listed above "old" at
        // 1,000,000.
        zip(File(dir, "TavernBackup_old.zip"), null, "data/a" to "1").setLastModified(1_000_000)
        zip(File(dir, "TavernBackup_new.zip"), null, "data/a" to "1").setLastModified(2_000_000)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // An archive in the public Downloads folder holding only metadata is listed too; 3,145,728
        // bytes shows as "3 MB", and source "termux" adds the Termux label.
        zip(File(downloads, "TavernBackup_moved.zip"), """{"fileCount":3,"totalSizeBytes":3145728,"source":"termux"}""")
        withConsole {
            openPage("moved")
            // Tops that are already in ascending order mean new, old and moved appear from top to
            // bottom.
            val tops = listOf("new", "old", "moved").map { onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
            assertEquals(tops.sorted(), tops)
            onNodeWithText("3 文件 · 3 MB").assertExists()
            onNodeWithText(" · Termux 迁移", useUnmergedTree = true).assertExists()
        }
    }

    @Test
    fun restoreRefusesEscapingEntryThenBringsBackFilesAndKeepsReplacedAsideRestartingTheServerEachTime() {
        // node_path "node" runs node from the PATH, and ServerSocket(0) yields a port that was
        // free a moment earlier; commit writes both before the console reads its settings.
        app.getSharedPreferences("settings", 0).edit().putString("node_path", "node").putInt("port", ServerSocket(0).use { it.localPort }).commit()
        put(core, "data/a.txt", "now")
        put(core, "data/c.txt", "later")
        // The bad archive has two entries and the good one three; the rows are told apart by these
        // counts.
        zip(File(dir, "TavernBackup_bad.zip"), null, "data/a.txt" to "bad", "../escape.txt" to "x")
        zip(File(dir, "TavernBackup_good.zip"), null, "data/a.txt" to "old", "data/b.txt" to "old", "data/d/e.txt" to "old")
        withConsole { activity ->
            settle(10_000) { NodeState.state.value == NodeState.State.RUNNING }
            openPage("good")
            onNodeWithText("2 文件 · 0 MB").performClick()
            settle()
            onNodeWithText("恢复").performClick()
            waitToast("失败")
            // The failed restore leaves the core untouched and writes nothing beside it.
            assertEquals("失败: 条目越出核心目录: ../escape.txt", toast())
            assertEquals("now", File(core, "data/a.txt").readText())
            assert(!File(core.parentFile, "escape.txt").exists())
            // The server must be running again after a failed restore.
            settle(10_000) { NodeState.state.value == NodeState.State.RUNNING }
            onNodeWithText("运行中").assertExists()
            onNodeWithText("3 文件 · 0 MB").performClick()
            settle()
            onNodeWithText("恢复").performClick()
            waitToast("恢复完成")
            // The three archived files come back as "old", while c.txt, which is not in the
            // backup, keeps "later".
            assertEquals(listOf("old", "old", "old", "later"), listOf("a.txt", "b.txt", "d/e.txt", "c.txt").map { File(core, "data/$it").readText() })
            val aside = core.listFiles()!!.single { it.name.startsWith("replaced_") }
            // Only the file the restore overwrote is kept aside, under a replaced_ folder inside
            // the core, with its previous text.
            assertEquals(listOf("data/a.txt"), aside.walk().filter { it.isFile }.map { it.relativeTo(aside).path }.toList())
            assertEquals("now", File(aside, "data/a.txt").readText())
            settle(10_000) { NodeState.state.value == NodeState.State.RUNNING }
            onNodeWithText("运行中").assertExists()
            // The node process is stopped so it does not outlive the test.
            assert(runBlocking { stopNodeRunner(activity) })
        }
    }

    @Test
    fun renameRefusesEmptyOrTakenNameThenDeleteAfterConfirm() {
        // "one" is older, so "two" is listed first and the first ✕ belongs to "two".
        zip(File(dir, "TavernBackup_one.zip"), null, "data/a" to "1").setLastModified(1_000_000)
        zip(File(dir, "TavernBackup_two.zip"), null, "data/a" to "1")
        withConsole {
            openPage("one")
            onNodeWithText("one").performClick()
            settle()
            val field = onNode(hasSetTextAction())
            // A blank name and the name of an existing backup are both refused, each with its own
            // toast.
            for ((name, message) in listOf(" " to "名称不能为空", "two" to "名称已存在")) {
                field.performTextReplacement(name)
                onNodeWithText("确定").performClick()
                waitToast(message)
            }
            field.performTextReplacement("three")
            onNodeWithText("确定").performClick()
            openPage("three")
            onAllNodesWithText("✕")[0].performClick()
            settle()
            onNodeWithText("删除").performClick()
            waitToast("已删除")
            // Only the renamed backup remains, because the first ✕ deleted "two".
            assertEquals(listOf("TavernBackup_three.zip"), dir.list()!!.toList())
        }
    }
}
