package com.priveren.app.console.pages

import androidx.compose.material3.Text
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import java.io.File
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ExtensionsPage() {
    Text("Extensions")
}

/** An installed extension, read from its manifest.json. */
data class ExtensionInfo(
    val name: String,
    val version: String,
    val author: String,
    val description: String,
    val githubUrl: String,
    val dir: File,
)

fun loadExtensions(coreDir: File): List<ExtensionInfo> = TODO("issue #6")

suspend fun installExtension(ctx: Context, url: String, coreDir: File): Result<Unit> = TODO("issue #6")

fun refreshExtensions(scope: CoroutineScope, coreDir: File, extensions: MutableState<List<ExtensionInfo>>): Unit = TODO("issue #6")

@Composable
fun ExtensionActionRow(
    title: String,
    icon: ImageVector,
    actionLabel: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    progress: @Composable () -> Unit = {},
): Unit = TODO("issue #6")
