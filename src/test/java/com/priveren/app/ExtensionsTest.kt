/*
 * Tests the extensions page, whose folders live under data/default-user/extensions in the core,
 * each described by a manifest.json with display_name and version. Remote installs and updates go
 * to the node server from startGitHub, which serves a temporary folder laid out as owner/repo/tree
 * holding the repository's files. Zip imports are fed through Robolectric's content resolver and
 * activity result shadows. Each test checks what the page shows and what lands on disk.
 */
package com.priveren.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.priveren.app.util.AssetExtractor
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    /**
     * A fresh folder per test holds the files the GitHub server serves.
     */
    @get:Rule val github = TemporaryFolder()
    private val exts get() = File(AssetExtractor.getCoreDir(RuntimeEnvironment.getApplication()), "data/default-user/extensions")

    /**
     * more is raw JSON placed inside the object, so it must start with a comma.
     */
    private fun manifest(dir: File, name: String, version: String, more: String = "") =
        File(dir, "manifest.json").apply { parentFile!!.mkdirs() }.writeText("""{"display_name":"$name","version":"$version"$more}""")

    private fun ComposeUiTest.waitText(text: String) =
        settle(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.openPage(shown: String) {
        onNodeWithText("扩展").performClick()
        waitText(shown)
    }

    private fun withGitHub(block: () -> Unit) {
        val server = startGitHub(github.root)
        // The server process is destroyed even when the block fails.
        try { block() } finally { server.destroy() }
    }

    @Test
    fun listsExtensionsWithDetails() {
        // The row shows "v1.2.0 · Ann", and the manifest-less "bare" folder is listed by its
        // folder name.
        manifest(File(exts, "alpha"), "Alpha Tools", "1.2.0", ""","author":"Ann","description":"Does alpha things"""")
        File(exts, "bare").mkdirs()
        withConsole {
            openPage("v1.2.0 · Ann")
            onNodeWithText("bare").assertExists()
            onNodeWithText("Alpha Tools").performClick()
            settle()
            onNodeWithText("Does alpha things").assertExists()
            onNodeWithText("检测").assertExists()
            // The folder was placed by hand without an .install_url file, and copy is disabled.
            onNodeWithText("复制").assertIsNotEnabled()
        }
    }

    @Test
    fun installsFromUrlAndCopiesIt() {
        manifest(File(github.root, "o/tools/tree"), "Tools", "2.0.0")
        File(github.root, "o/tools/tree/lib/index.js").apply { parentFile!!.mkdirs() }.writeText("run()")
        withGitHub {
            withConsole { activity ->
                openPage("暂无扩展")
                onNode(hasSetTextAction()).performTextReplacement("https://github.com/o/missing")
                onNodeWithText("安装").performClick()
                // A repository absent from the served folder gives an error and installs nothing.
                waitText("找不到 o/missing")
                onNodeWithText("暂无扩展").assertExists()
                assertEquals(emptyList<String>(), exts.list()!!.toList())

                // The .git suffix is accepted, and the extension folder takes the repository's
                // name, tools.
                val url = "https://github.com/o/tools.git"
                onNode(hasSetTextAction()).performTextReplacement(url)
                onNodeWithText("安装").performClick()
                waitText("Tools")
                assertEquals("run()", File(exts, "tools/lib/index.js").readText())
                onNodeWithText("Tools").performClick()
                settle()
                // The install URL is shown on the detail page and copied to the clipboard exactly
                // as typed.
                onNodeWithText(url).assertExists()
                onNodeWithText("复制").performClick()
                val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
                assertEquals(url, clipboard.primaryClip!!.getItemAt(0).text)
            }
        }
    }

    private fun zip(vararg files: Pair<String, String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for ((name, text) in files) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
        return bytes.toByteArray()
    }

    @Test
    fun importsZipAndRefusesEscapingEntries() = withConsole { activity ->
        openPage("暂无扩展")
        // Registers the bytes under the uri, clicks import, checks that an open-document picker
        // was started, and answers it with the uri.
        fun pick(uri: Uri, zip: ByteArray) {
            shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(zip))
            onNodeWithText("导入 ZIP").performClick()
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The top folder inside the archive becomes the extension folder my-ext.
        pick(Uri.parse("content://docs/mine.zip"), zip("my-ext/manifest.json" to """{"display_name":"Mine"}""", "my-ext/a.js" to "a"))
        waitText("Mine")
        assertEquals("a", File(exts, "my-ext/a.js").readText())

        // "../../evil.txt" resolves above the extensions folder and is refused, leaving the
        // listing unchanged.
        pick(Uri.parse("content://docs/evil.zip"), zip("../../evil.txt" to "x"))
        waitText("越界")
        assertFalse(File(exts, "../evil.txt").exists())
        assertEquals(listOf("my-ext"), exts.list()!!.toList())
    }

    @Test
    fun updatesToNewerVersionThenIsUpToDate() {
        manifest(File(github.root, "o/upd/tree"), "Upd", "1.1.0")
        manifest(File(exts, "upd"), "Upd", "1.0.0")
        // The stored install URL lets the check find 1.1.0 upstream against the local 1.0.0; once
        // updated, a second check reports it is up to date.
        File(exts, "upd/.install_url").writeText("https://github.com/o/upd")
        withGitHub {
            withConsole {
                openPage("Upd")
                onNodeWithText("Upd").performClick()
                settle()
                onNodeWithText("检测").performClick()
                waitText("1.0.0 → 1.1.0")
                onNodeWithText("确定").performClick()
                waitText("v1.1.0")
                onNodeWithText("检测").performClick()
                settle(10_000) { ShadowToast.getTextOfLatestToast()?.contains("已是最新版本") == true }
            }
        }
    }

    @Test
    fun deletesAfterConfirmation() {
        manifest(File(exts, "gone"), "Gone", "1.0")
        withConsole {
            openPage("Gone")
            // The icon is found by content description, apart from the dialog's "删除" button found
            // by text; cancelling first must keep the folder.
            onNodeWithContentDescription("删除").performClick()
            settle()
            onNodeWithText("取消").performClick()
            settle()
            onNodeWithContentDescription("删除").performClick()
            settle()
            onNodeWithText("删除").performClick()
            settle()
            assertFalse(File(exts, "gone").exists())
            onNodeWithText("Gone").assertDoesNotExist()
        }
    }
}
