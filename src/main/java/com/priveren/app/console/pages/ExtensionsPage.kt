/*
 * Lists the extensions installed under the core folder and installs, updates and deletes them. A
 * GitHub repository URL and a picked zip both end in unpackExtension. It unzips into a hidden
 * temporary folder and renames the result into place; a URL install also writes a .install_url
 * file into the new folder. loadExtensions turns each extension folder into an ExtensionInfo from
 * its manifest.json and that file. An update check reads the stored URL, fetches the repository's
 * manifest.json and reinstalls when that version is newer. Page state lives in remembered
 * MutableStates that the page and its helpers receive and write.
 */
package com.priveren.app.console.pages

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priveren.app.MainActivity
import com.priveren.app.update.githubGet
import com.priveren.app.util.AssetExtractor
import com.priveren.app.util.unzip
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Gold is used for progress and card accents; errorColor colours failure text and the delete
 * action.
 */
private val accent = Color(0xFFD4A853)
private val errorColor = Color(0xFFE05555)

/** The file in an installed extension's folder that keeps the GitHub URL it was installed from. */
private const val URL_FILE = ".install_url"

/**
 * All states below last for the page's lifetime. checking holds the folder of the one extension
 * whose update check is running, so only that card shows progress. A non-null deleteTarget is what
 * opens the delete dialog.
 */
@Composable
internal fun ExtensionsPage() {
    val ctx = LocalContext.current
    val coreDir = remember { AssetExtractor.getCoreDir(ctx) }
    // Coroutines launched here start on the main thread, so they may write Compose state and show
    // toasts directly. installExtension and checkExtensionUpdate move their file and network work
    // to IO themselves.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val extensions = remember { mutableStateOf(emptyList<ExtensionInfo>()) }
    val url = remember { mutableStateOf("") }
    val isInstalling = remember { mutableStateOf(false) }
    val installError = remember { mutableStateOf("") }
    val checking = remember { mutableStateOf<File?>(null) }
    val deleteTarget = remember { mutableStateOf<ExtensionInfo?>(null) }
    val updateOld = remember { mutableStateOf("") }
    val updateNew = remember { mutableStateOf("") }
    val showUpdate = remember { mutableStateOf(false) }
    // Runs once when the page enters composition. refreshExtensions returns at once and fills the
    // list from a coroutine.
    LaunchedEffect(Unit) { refreshExtensions(scope, coreDir, extensions) }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Editing the address clears any earlier error, so a stale message disappears as
                // soon as the URL changes.
                OutlinedTextField(url.value, { url.value = it; installError.value = "" }, Modifier.weight(1f),
                    placeholder = { Text("GitHub 仓库地址") }, singleLine = true)
                Spacer(Modifier.width(8.dp))
                Button({
                    // The flag is raised before launching, so the button disables on this same
                    // click. It is cleared after installExtension returns, whether it succeeded or
                    // failed.
                    isInstalling.value = true
                    installError.value = ""
                    scope.launch {
                        // The address is trimmed first. Text starting with content: takes
                        // installExtension's document branch instead of the GitHub one.
                        val result = installExtension(ctx, url.value.trim(), coreDir)
                        isInstalling.value = false
                        // On success the field empties, the list reloads and a toast confirms. On
                        // failure the exception's message, or 安装失败 when it has none, appears under
                        // the field.
                        result.fold({
                            url.value = ""
                            refreshExtensions(scope, coreDir, extensions)
                            Toast.makeText(ctx, "安装完成", Toast.LENGTH_SHORT).show()
                        }, { installError.value = it.message ?: "安装失败" })
                    }
                }, enabled = !isInstalling.value && url.value.isNotBlank()) { Text("安装") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({
                    // Opens the system document picker for a zip. The cast means the page must be
                    // hosted by MainActivity, and a null uri from startForResult is ignored.
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                    (ctx as MainActivity).startForResult(intent) { uri ->
                        if (uri != null) {
                            // The flag and error are handled as in the URL install.
                            // importExtension receives the flag, the error state and the list.
                            isInstalling.value = true
                            installError.value = ""
                            scope.launch { importExtension(ctx, uri, coreDir, isInstalling, scope, extensions, installError) }
                        }
                    }
                }, enabled = !isInstalling.value) { Text("导入 ZIP") }
                if (isInstalling.value) ExtensionCardProgress(accent)
            }
            if (installError.value.isNotEmpty()) Text(installError.value, color = errorColor, fontSize = 12.sp)
        }
        // The header item stays even when nothing is installed, so the install controls remain
        // reachable.
        if (extensions.value.isEmpty()) item { Text("暂无扩展", color = Color(0xFF8A8A80), fontSize = 13.sp) }
        // Keying rows by folder path keeps each card's expanded flag with its extension when the
        // list reloads or reorders.
        items(extensions.value, key = { it.dir.path }) { ext ->
            var expanded by remember { mutableStateOf(false) }
            Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.onBackground.copy(0.05f)) {
                Column {
                    Row(Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(start = 14.dp, top = 6.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(ext.name, color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            // Version and author are joined with a middle dot, and each is dropped
                            // when blank. removePrefix keeps a manifest version of v2.0 from
                            // reading vv2.0, so both 2.0 and v2.0 show as v2.0. An author without
                            // a version shows alone.
                            val meta = listOfNotNull(ext.version.ifBlank { null }?.let { "v" + it.removePrefix("v") }, ext.author.ifBlank { null })
                            if (meta.isNotEmpty()) Text(meta.joinToString(" · "), color = Color(0xFF8A8A80), fontSize = 12.sp)
                        }
                        IconButton({ deleteTarget.value = ext }) { ExtensionCardDeleteIcon(errorColor) }
                    }
                    AnimatedVisibility(expanded) {
                        ExtensionCardDetails(ext, {
                            // Marking this folder before launching makes ExtensionCardDetails show
                            // this card as checking. The mark is cleared once checkExtensionUpdate
                            // returns.
                            checking.value = ext.dir
                            scope.launch {
                                checkExtensionUpdate(ctx, ext, coreDir, scope, extensions, updateOld, updateNew, showUpdate)
                                checking.value = null
                            }
                        }, checking.value == ext.dir, {
                            // Copies the stored install address, which is empty when the folder
                            // has no .install_url file.
                            val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("安装地址", ext.githubUrl))
                            Toast.makeText(ctx, "已复制安装地址", Toast.LENGTH_SHORT).show()
                        }, accent)
                    }
                }
            }
        }
    }

    deleteTarget.value?.let { ext ->
        AlertDialog({ deleteTarget.value = null },
            confirmButton = {
                TextButton({
                    // The dialog closes first. The folder is then deleted synchronously on the
                    // main thread and the list is rebuilt from disk.
                    deleteTarget.value = null
                    ext.dir.deleteRecursively()
                    extensions.value = reloadExtensions(coreDir)
                    Toast.makeText(ctx, "已删除 ${ext.name}", Toast.LENGTH_SHORT).show()
                }) { Text("删除", color = errorColor) }
            },
            dismissButton = { TextButton({ deleteTarget.value = null }) { Text("取消") } },
            title = { Text("删除扩展") },
            text = { Text("确定删除「${ext.name}」及其全部文件？") })
    }
    // Shows whatever updateOld and updateNew hold, as old → new.
    if (showUpdate.value) {
        AlertDialog({ showUpdate.value = false },
            confirmButton = { TextButton({ showUpdate.value = false }) { Text("确定") } },
            title = { Text("更新完成") },
            text = { Text("${updateOld.value} → ${updateNew.value}") })
    }
}

/** An installed extension, read from its manifest.json; [githubUrl] is the address it was installed from, or "". */
data class ExtensionInfo(
    val name: String,
    val version: String,
    val author: String,
    val description: String,
    val githubUrl: String,
    val dir: File,
)

/**
 * Extensions live in the default user's data folder inside the core directory, e.g.
 * core/data/default-user/extensions/my-ext.
 */
private fun extensionsDir(coreDir: File) = File(coreDir, "data/default-user/extensions")

/** The installed extensions, by folder name; a folder without a readable manifest lists by its folder name. */
fun loadExtensions(coreDir: File): List<ExtensionInfo> =
    extensionsDir(coreDir).listFiles { f -> f.isDirectory && !f.name.startsWith(".") }.orEmpty()
        .sortedBy { it.name.lowercase() }
        .map { dir ->
            val m = runCatching { JSONObject(File(dir, "manifest.json").readText()) }.getOrElse { JSONObject() }
            // Hidden folders are skipped, including unpackExtension's .tmp- folders, and a missing
            // extensions folder gives an empty list. Sorting ignores case, so Beta follows alpha.
            // A stored address is trimmed; without the file it is empty, and the update check then
            // fails with 没有安装地址.
            val url = File(dir, URL_FILE).takeIf { it.isFile }?.readText()?.trim().orEmpty()
            // A missing or unparsable manifest becomes an empty JSONObject, whose optString gives
            // empty strings. The name then falls back to the folder name and the other fields stay
            // empty.
            ExtensionInfo(m.optString("display_name").ifBlank { dir.name }, m.optString("version"), m.optString("author"),
                m.optString("description"), url, dir)
        }

/**
 * Installs an extension from a GitHub repository URL (its archive, into extensions/<repo>, keeping the URL) or from a
 * content:// URI of a zip (into extensions/<the zip's top folder or file name>); an installed copy is replaced.
 */
suspend fun installExtension(ctx: Context, url: String, coreDir: File): Result<Unit> = withContext(Dispatchers.IO) {
    // Any exception comes back as a failed Result instead of escaping, including the IOExceptions
    // below and githubRepo's IllegalArgumentException.
    runCatching {
        // Created on demand, so the first install works on a fresh core folder.
        val dir = extensionsDir(coreDir).apply { mkdirs() }
        if (url.startsWith("content:")) {
            val uri = Uri.parse(url)
            // openInputStream can return null, and that case becomes a readable error.
            val input = ctx.contentResolver.openInputStream(uri) ?: throw IOException("无法读取 $url")
            // No name is forced, so the folder takes the zip's single top folder, else the
            // document name without .zip. A loose-file archive picked as tools.zip therefore lands
            // in extensions/tools.
            unpackExtension(input, dir, null, displayName(ctx, uri)?.removeSuffix(".zip"))
        } else {
            val (owner, repo) = githubRepo(url)
            // The repository name is forced as the folder name, whatever the archive's top folder
            // is called. The stream from the zipball endpoint is unpacked directly.
            val target = unpackExtension(githubGet("$owner/$repo", "/zipball", "application/vnd.github+json"), dir, repo, null)
            // Written after unpacking, so the address ends up in the freshly replaced folder where
            // later update checks read it.
            File(target, URL_FILE).writeText(url.trim())
        }
        Unit
    }
}

/**
 * Returns immediately. loadExtensionsFrom reads the directory on IO, and the result is assigned
 * back on the scope's dispatcher.
 */
fun refreshExtensions(scope: CoroutineScope, coreDir: File, extensions: MutableState<List<ExtensionInfo>>) {
    scope.launch { extensions.value = withContext(Dispatchers.IO) { loadExtensionsFrom(coreDir) } }
}

/** Compares the installed version with the repository's manifest.json; reinstalls when that is newer. */
private suspend fun checkExtensionUpdate(
    ctx: Context, ext: ExtensionInfo, coreDir: File, scope: CoroutineScope, extensions: MutableState<List<ExtensionInfo>>,
    updateOld: MutableState<String>, updateNew: MutableState<String>, showUpdate: MutableState<Boolean>,
) {
    // The request and the parsing run on IO inside runCatching. A blank or non-GitHub address, a
    // network error and bad JSON all end in the failure toast below.
    val latest = withContext(Dispatchers.IO) {
        runCatching {
            val (owner, repo) = githubRepo(ext.githubUrl)
            // The raw media type asks GitHub for the file's content instead of JSON metadata, and
            // use closes the stream after reading.
            val text = githubGet("$owner/$repo", "/contents/manifest.json", "application/vnd.github.raw").use { it.readBytes().decodeToString() }
            // A manifest without a version field yields the empty string.
            JSONObject(text).optString("version")
        }
    }
    latest.fold({ version ->
        if (isNewer(version, ext.version)) {
            // Passes the installed and the fetched versions along with the dialog states.
            installAndRefreshExtension(ctx, ext, coreDir, ext.version, version, scope, extensions, updateOld, updateNew, showUpdate)
        } else {
            Toast.makeText(ctx, "${ext.name} 已是最新版本 (${ext.version})", Toast.LENGTH_SHORT).show()
        }
    }, { Toast.makeText(ctx, "检查更新失败: ${it.message}", Toast.LENGTH_SHORT).show() })
}

private fun githubRepo(url: String): List<String> =
    Regex("""https?://github\.com/([\w.-]+)/([\w.-]+?)(\.git)?/?""").matchEntire(url.trim())?.groupValues?.subList(1, 3)
        ?: throw IllegalArgumentException(if (url.isBlank()) "没有安装地址" else "不是 GitHub 仓库地址: $url")

/**
 * Unpacks a zip into extDir/[name] (a zip with one top folder loses it; without [name] that folder's name, else
 * [fileName]), replacing what was there; refuses entries that would land outside.
 */
private fun unpackExtension(input: InputStream, extDir: File, name: String?, fileName: String?): File {
    // The leading dot makes loadExtensions skip this folder while it exists, and nanoTime gives
    // each unpack its own name.
    val tmp = File(extDir, ".tmp-${System.nanoTime()}")
    try {
        unzip(input, tmp)
        // If unzip produced no folder, the input was not a usable zip.
        if (!tmp.isDirectory) throw IOException("不是有效的 ZIP 文件")
        // When the root holds exactly one entry and it is a folder, as in GitHub zipballs, that
        // folder becomes the extension. Otherwise the whole unpacked root does.
        val top = tmp.listFiles()!!.singleOrNull()?.takeIf { it.isDirectory }
        // Name priority: the forced name, then the top folder's name, then the file name. With
        // none of them the install fails.
        val target = File(extDir, name ?: top?.name ?: fileName ?: throw IOException("无法确定扩展名称"))
        // The target must sit directly in extDir. A name such as ../x or a/b has a different
        // canonical parent and is refused before anything is deleted.
        if (target.canonicalFile.parentFile != extDir.canonicalFile) throw IOException("无效的扩展名称: ${target.name}")
        // The old copy is removed only after the new one is fully unpacked, so a broken archive
        // leaves the installed version in place.
        target.deleteRecursively()
        // renameTo reports failure by returning false, not by throwing, hence the explicit check.
        if (!(top ?: tmp).renameTo(target)) throw IOException("无法写入 $target")
        return target
    } finally {
        // Runs on success and on failure. After a rename, tmp is gone or an empty shell; after an
        // error, it holds the partial unpack.
        tmp.deleteRecursively()
    }
}

/**
 * A titled row with an icon and a text button. While isLoading, the caller's progress slot
 * replaces the button, and the default slot shows nothing.
 */
@Composable
fun ExtensionActionRow(
    title: String,
    icon: ImageVector,
    actionLabel: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    progress: @Composable () -> Unit = {},
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), MaterialTheme.colorScheme.onBackground.copy(0.6f))
        Spacer(Modifier.width(8.dp))
        Text(title, Modifier.weight(1f), MaterialTheme.colorScheme.onBackground.copy(0.8f), fontSize = 13.sp)
        if (isLoading) progress() else TextButton(onClick, enabled = enabled) { Text(actionLabel, fontSize = 13.sp) }
    }
}
