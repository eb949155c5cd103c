/*
 * Tests the characters page. Before each test, the backing data is seeded: PNG cards carrying
 * base64 JSON in a tEXt "chara" chunk (a v2 card with book, world and regex data, and a flat v1
 * card in a subfolder), a PNG without a card, a file that is not a PNG, a world file, and chat and
 * group folders. The tests then check the listing and the detail sections. They also check notes
 * stored in the "char_notes" preferences, and that deleting removes only the character's own
 * files.
 */
package com.priveren.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.priveren.app.util.AssetExtractor
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.Base64
import java.util.zip.CRC32
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CharactersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val user get() = File(AssetExtractor.getCoreDir(app), "data/default-user")
    private val notes get() = app.getSharedPreferences("char_notes", Context.MODE_PRIVATE)

    /** A 1x1 PNG carrying [card] (base64) in a tEXt chunk "chara" after its header. */
    private fun png(file: File, card: String?) {
        // ImageIO writes a valid 1x1 PNG to splice the chunk into.
        val out = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", it) }
        val b = out.toByteArray()
        // The body is the chunk type, the keyword, a NUL and the base64 text; Latin-1 keeps one
        // byte per character.
        val body = ("tEXt" + "chara\u0000" + Base64.getEncoder().encodeToString(card.orEmpty().toByteArray())).toByteArray(Charsets.ISO_8859_1)
        // Layout: a 4-byte length counting only the data (body minus the 4-byte type), the body,
        // then a CRC over type and data; 8 extra bytes hold length and CRC.
        val chunk = ByteBuffer.allocate(body.size + 8).putInt(body.size - 4).put(body).putInt(CRC32().apply { update(body) }.value.toInt()).array()
        file.parentFile!!.mkdirs()
        // Offset 33 is the 8-byte signature plus the 25-byte IHDR chunk (4 length, 4 type, 13
        // data, 4 CRC), so the text chunk follows the header.
        file.writeBytes(if (card == null) b else b.copyOfRange(0, 33) + chunk + b.copyOfRange(33, b.size))
    }

    @Before
    fun cards() {
        // The book has one entry, the world name points at worlds/AliceLore.json, and there are
        // two regex scripts.
        png(File(user, "characters/Alice.png"), """{"spec":"chara_card_v2","data":{"name":"Alice","creator":"Ann","tags":["mage","kind"],
            "description":"A quiet mage","personality":"calm","scenario":"","first_mes":"Hello there",
            "character_book":{"entries":[{"keys":["tower"],"secondary_keys":[],"content":"The tower is tall"}]},
            "extensions":{"world":"AliceLore","regex_scripts":[{"scriptName":"Trim","findRegex":"\\s+$","replaceString":"","runOnEdit":true},
            {"scriptName":"Stars","findRegex":"\\*","replaceString":"_","runOnEdit":false}]}}}""")
        png(File(user, "characters/Bob/Bob.png"), """{"name":"Bob","description":"A v1 smith","first_mes":"Hi"}""")
        // Neither the card-less PNG nor the non-PNG file may appear in the list.
        png(File(user, "characters/plain.png"), null)
        File(user, "characters/broken.png").writeText("not a png")
        File(user, "worlds").mkdirs()
        File(user, "worlds/AliceLore.json").writeText(
            """{"entries":{"0":{"key":["castle"],"keysecondary":[],"comment":"Castle gate","content":"Gate opens at dawn"}}}""")
        // The folders named after each character let the delete test check that only Alice's are
        // removed.
        for (d in listOf("chats/Alice", "chats/Bob", "groups/Alice")) File(user, d).mkdirs()
    }

    private fun ComposeUiTest.shown(name: String) = onAllNodes(hasText(name)).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.open(name: String) {
        settle(5000) { shown(name) }
        click(name)
    }

    private fun ComposeUiTest.click(text: String, scroll: Boolean = false) {
        onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
        settle()
    }

    @Test
    fun listsReadableCardsAndShowsDetailWithSections() = withConsole {
        settle(5000) { shown("Bob") }
        onNodeWithText("broken").assertDoesNotExist()
        onNodeWithText("plain").assertDoesNotExist()
        open("Alice")
        // Labels and counts the detail page derives from Alice's card: one book entry and two
        // regex rules.
        for (t in listOf("创作者: Ann", "mage · kind", "A quiet mage", "calm", "Hello there", "世界书条目 (1)", "正则规则 (2)", "1 本", "2 个"))
            onNodeWithText(t).assertExists()
        click("世界书条目 (1)"); click("tower")
        onNodeWithText("The tower is tall").assertExists()
        // The world entry is read from the file that the card's extensions.world names.
        click("世界书"); click("AliceLore"); click("Castle gate")
        onNodeWithText("1 条目").assertExists()
        onNodeWithText("关键词: castle").assertExists()
        onNodeWithText("Gate opens at dawn").assertExists()
        click("正则"); click("Stars")
        onNodeWithText("Trim").assertExists()
        // The Stars script's find and replace strings, as parsed from the card's JSON.
        onNodeWithText("\\*").assertExists()
        onNodeWithText("_").assertExists()
    }

    @Test
    fun noteSavesSharesSurvivesReloadAndBlankSaveDeletesIt() {
        withConsole { activity ->
            open("Alice")
            click("点击添加备注...")
            onNode(hasSetTextAction()).performTextInput("likes tea")
            click("分享")
            // Sharing starts a chooser that wraps a send intent carrying the note text.
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("likes tea", send.getStringExtra(Intent.EXTRA_TEXT))
            click("保存")
            assertEquals("备注已保存", ShadowToast.getTextOfLatestToast())
            click("编辑")
            onNode(hasSetTextAction()).performTextReplacement("draft")
            // Backing out of the editor drops the unsaved "draft" and shows the saved note.
            @Suppress("DEPRECATION") activity.onBackPressed()
            settle()
            onNodeWithText("likes tea").assertExists()
            onNodeWithText("draft").assertDoesNotExist()
        }
        // The note is stored under the character's name, and a second console launch shows it
        // again.
        assertEquals("likes tea", notes.getString("Alice", null))
        withConsole {
            open("Alice")
            onNodeWithText("likes tea").assertExists()
            click("编辑")
            // A note of spaces only counts as blank, and saving it removes the key.
            onNode(hasSetTextAction()).performTextReplacement("  ")
            click("保存")
            onNodeWithText("点击添加备注...").assertExists()
        }
        assertFalse(notes.contains("Alice"))
    }

    @Test
    fun deleteAsksThenRemovesTheCharactersFilesOnly() = withConsole {
        notes.edit().putString("Alice", "n").putString("Bob", "m").commit()
        // Decoys: worlds/alice.json differs from Alice only by case and must be deleted, while
        // Alicent.json and Odile.json must stay.
        for (f in listOf("characters/Odile.json", "worlds/alice.json", "worlds/Alicent.json")) File(user, f).writeText("{}")
        open("Alice")
        // The button sits below the visible area, so it is scrolled to first.
        click("删除此角色", scroll = true)
        click("取消")
        assertTrue(File(user, "characters/Alice.png").exists())
        click("删除此角色", scroll = true)
        click("确认删除")
        settle(5000) { !File(user, "characters/Alice.png").exists() && !shown("Alice") }
        assertEquals("已删除「Alice」及相关数据", ShadowToast.getTextOfLatestToast())
        for (gone in listOf("chats/Alice", "groups/Alice", "worlds/AliceLore.json", "worlds/alice.json")) assertFalse(gone, File(user, gone).exists())
        for (kept in listOf("characters/Bob/Bob.png", "characters/Odile.json", "worlds/Alicent.json", "chats/Bob")) assertTrue(kept, File(user, kept).exists())
        // Only Alice's note is removed.
        assertEquals(setOf("Bob"), notes.all.keys)
        onNodeWithText("Bob").assertExists()
    }
}
