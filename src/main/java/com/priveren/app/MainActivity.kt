package com.priveren.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.priveren.app.console.components.ConsoleTopBar
import com.priveren.app.console.pages.BackupsPage
import com.priveren.app.console.pages.CharactersPage
import com.priveren.app.console.pages.ExtensionsPage
import com.priveren.app.console.pages.FilesPage
import com.priveren.app.console.pages.UpdatePage
import com.priveren.app.node.NodeRunner
import com.priveren.app.node.NodeState
import com.priveren.app.util.AssetExtractor
import com.priveren.app.util.Settings
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(background = Color(0xFF101016), surface = Color(0xFF101016), primary = Color(0xFFD4A853))) {
                ConsoleScreen()
            }
        }
        startup = MainScope().launch {
            AssetExtractor.extractIfNeeded(this@MainActivity)
            Settings.load(this@MainActivity)
            NodeRunner(this@MainActivity).start()
        }
    }

    /** Lays out the core, loads the settings and starts the server. */
    lateinit var startup: Job

    private val resultHandlers = mutableMapOf<Int, (Uri?) -> Unit>()

    /** Starts a system picker; [onResult] gets the chosen document, or null when none was chosen. */
    fun startForResult(intent: Intent, onResult: (Uri?) -> Unit) {
        val requestCode = (resultHandlers.keys.maxOrNull() ?: 0) + 1
        resultHandlers[requestCode] = onResult
        startActivityForResult(intent, requestCode)
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        resultHandlers.remove(requestCode)?.invoke(data?.data.takeIf { resultCode == RESULT_OK })
    }
}

private val pages: List<Pair<String, @Composable () -> Unit>> = listOf(
    "角色" to { CharactersPage() },
    "扩展" to { ExtensionsPage() },
    "文件" to { FilesPage() },
    "更新" to { UpdatePage() },
    "备份" to { BackupsPage() },
)

/** The console: the top bar, a tab for each page, and the chosen page below. */
@Composable
fun ConsoleScreen() {
    var page by remember { mutableIntStateOf(0) }
    Surface(Modifier.fillMaxSize()) {
        Column {
            ConsoleTopBar()
            val phase by NodeState.phase.collectAsState()
            if (phase.isNotEmpty()) {
                val progress by NodeState.progress.collectAsState()
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                Text(phase, fontSize = 11.sp)
            }
            ScrollableTabRow(selectedTabIndex = page) {
                pages.forEachIndexed { i, (title, _) ->
                    Tab(selected = page == i, onClick = { page = i }, text = { Text(title) })
                }
            }
            Box(Modifier.fillMaxWidth().weight(1f)) { pages[page].second() }
        }
    }
}
