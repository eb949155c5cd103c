/*
 * Robolectric tests of the console's first screen. One checks through withConsole that the app
 * name, the stopped state and the five page tabs are shown. The other renders the activity's
 * stored Compose content off-screen with ImageComposeScene and writes it to target/console.png.
 */
package com.priveren.app

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.Density
import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun consoleShowsTitleStateAndPages() = withConsole { activity ->
        assertEquals("ST Ctrl", activity.getString(R.string.app_name))
        onNodeWithText("ST Ctrl").assertExists()
        onNodeWithText("已停止").assertExists()
        for (page in listOf("角色", "扩展", "文件", "更新", "备份")) onNodeWithText(page).assertExists()
    }

    /** The start example: MainActivity's console drawn to target/console.png. */
    @Test
    fun drawConsole() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // At density 2, 720x1280 pixels give a 360x640 dp layout; the !! throws if the activity
        // never called setContent.
        val scene = ImageComposeScene(720, 1280, Density(2f)) { activity.content!!() }
        val png = scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes
        // The scene is closed before the bytes are written, because only the encoded PNG is needed
        // after that.
        scene.close()
        File("target/console.png").writeBytes(png)
    }
}
