/*
 * Tests the files page, which browses and edits the core folder. The files() helper opens the page
 * and waits for package.json to be listed, which requires the core to be unpacked at startup. pick
 * answers whatever document picker the page started, through Robolectric shadows, and zip writes
 * archives straight into the core. The tests cover browsing order and limits, import and export,
 * zip extraction, and the JSON viewer with its highlighting.
 */
package com.priveren.app

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.AnnotatedString
import com.priveren.app.console.pages.SyntaxHighlightTransform
import com.priveren.app.util.AssetExtractor
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created eagerly so tests can write files before the console starts.
     */
    private val core = AssetExtractor.getCoreDir(app).apply { mkdirs() }

    private fun ComposeUiTest.has(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The console on its files page. */
    private fun files(block: ComposeUiTest.(MainActivity) -> Unit) = withConsole { activity ->
        onNodeWithText("文件").performClick()
        settle(5000) { has("package.json") }
        block(activity)
    }

    /** Answers the picker the page started with [file]. */
    private fun pick(activity: MainActivity, action: String, uri: Uri): Intent {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(action, request.action)
        shadowOf(activity).receiveResult(request, RESULT_OK, Intent().setData(uri))
        return request
    }

    private fun zip(name: String, vararg entries: Pair<String, String>) = ZipOutputStream(File(core, name).outputStream()).use { z ->
        for ((entry, text) in entries) { z.putNextEntry(ZipEntry(entry)); z.write(text.toByteArray()) }
    }

    @Test
    fun browsesFoldersFirstWithinCore() {
        File(core, "zdir").mkdirs()
        File(core, "zdir/inner.txt").writeText("x")
        File(core, "a.txt").writeText("a")
        files {
            // The folder is listed above the file even though "zdir" sorts after "a.txt".
            assertTrue(onNodeWithText("zdir").getUnclippedBoundsInRoot().top < onNodeWithText("a.txt").getUnclippedBoundsInRoot().top)
            // At the core root the up button is disabled, so browsing cannot leave the core.
            onNodeWithText("上级").assertIsNotEnabled()
            onNodeWithText("zdir").performClick()
            // The path label shows the folder relative to the core, as "/zdir".
            settle(5000) { has("inner.txt") && has("/zdir") }
            onNodeWithText("上级").performClick()
            settle(5000) { has("a.txt") }
            onNodeWithText("上级").assertIsNotEnabled()
        }
    }

    @Test
    fun importsPickedFileOrTellsFailure() {
        val src = File(app.cacheDir, "notes.md").apply { writeText("# hi") }
        files { activity ->
            onNodeWithText("导入").performClick()
            pick(activity, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(src))
            settle(5000) { has("notes.md") }
            assertEquals("# hi", File(core, "notes.md").readText())
            assertEquals("已导入: notes.md", ShadowToast.getTextOfLatestToast())
            onNodeWithText("导入").performClick()
            // Picking a file that does not exist ends in a failure toast and creates nothing.
            pick(activity, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(File(app.cacheDir, "missing.txt")))
            settle(5000) { ShadowToast.getTextOfLatestToast().startsWith("导入失败") }
            assertFalse(File(core, "missing.txt").exists())
        }
    }

    @Test
    fun exportsSelectedFileBytes() {
        File(core, "data.bin").writeBytes(byteArrayOf(1, 2, 3))
        val target = Uri.parse("content://files.test/out.bin")
        // Bytes the page writes to the target uri are captured here.
        val out = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(target, it) }
        files { activity ->
            onNodeWithText("选择").performClick()
            settle()
            onNodeWithText("data.bin").performClick()
            settle()
            onNodeWithText("导出").performClick()
            // The create-document request suggests the selected file's name as its title.
            assertEquals("data.bin", pick(activity, Intent.ACTION_CREATE_DOCUMENT, target).getStringExtra(Intent.EXTRA_TITLE))
            settle(5000) { ShadowToast.getTextOfLatestToast() == "已导出: data.bin" }
            assertArrayEquals(byteArrayOf(1, 2, 3), out.toByteArray())
        }
    }

    @Test
    fun extractsZipKeepingOrOverwritingFiles() {
        // Extraction goes into a folder named after the archive, pack; a.txt already exists there.
        zip("pack.zip", "a.txt" to "new", "d/b.txt" to "b")
        File(core, "pack").mkdirs()
        File(core, "pack/a.txt").writeText("old")
        files {
            fun extract(overwrite: Boolean) {
                onNodeWithText("pack.zip").performClick()
                settle()
                if (overwrite) onNodeWithText("覆盖已有文件").performClick()
                onNodeWithText("解压").performClick()
                // Waits until the dialog is gone, the list is back and the toast is shown; the
                // reset makes the second run wait for a fresh toast.
                settle(5000) { !has("解压") && has("pack.zip") && ShadowToast.getTextOfLatestToast() == "解压完成" }
                ShadowToast.reset()
            }
            extract(overwrite = false)
            // Without overwrite the existing a.txt is kept while the new d/b.txt is written; with
            // overwrite a.txt is replaced.
            assertEquals("old", File(core, "pack/a.txt").readText())
            assertEquals("b", File(core, "pack/d/b.txt").readText())
            extract(overwrite = true)
            assertEquals("new", File(core, "pack/a.txt").readText())
        }
    }

    @Test
    fun refusesZipEntryOutsideTarget() {
        // The target is core/evil, and "../escape.txt" resolves to core/escape.txt, outside that
        // target though still inside the core.
        zip("evil.zip", "../escape.txt" to "x")
        files {
            onNodeWithText("evil.zip").performClick()
            settle()
            onNodeWithText("解压").performClick()
            settle(5000) { has("已拒绝越出目标文件夹的条目: ../escape.txt") }
            assertFalse(File(core, "escape.txt").exists())
            onNodeWithText("确定").performClick()
            settle(5000) { !has("确定") }
        }
    }

    @Test
    fun viewsJsonWithLinesAndHighlighting() {
        File(core, "conf.json").writeText("{\n  \"port\": 8000\n}")
        files {
            onNodeWithText("conf.json").performClick()
            // The status line counts 3 lines from the two newlines.
            settle(5000) { has("UTF-8 · JSON · 3行") }
            onNodeWithText("\"port\": 8000", substring = true).assertExists()
            // "3" is the last number in the line-number gutter.
            onNodeWithText("3").assertExists()
            onNodeWithText("编辑").assertIsNotEnabled()
            onNodeWithText("返回").performClick()
            settle(5000) { has("conf.json") }
        }
        val spans = SyntaxHighlightTransform("json").filter(AnnotatedString("\"port\": 8000")).text.spanStyles
        // The key "\"port\"" spans [0, 6) and the number 8000 spans [8, 12); the colon and the
        // space stay unstyled.
        assertEquals(listOf(0..6, 8..12), spans.map { it.start..it.end })
        // Keys and numbers get different colors.
        assertTrue(spans[0].item.color != spans[1].item.color)
    }
}
