package com.priveren.app.backup

import android.content.Context
import android.os.Environment
import com.priveren.app.util.AssetExtractor
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/** Backups of the core's user data (its data/ folder): TavernBackup_<time>.zip with a metadata entry. */
internal object BackupManager {
    const val PREFIX = "TavernBackup_"
    /** The zip entry that holds the backup's [BackupMetadata] as JSON. */
    const val META = "backup_metadata.json"
    // Caches and installed packages are rebuilt by the server; they are left out.
    private val skip = CreateBackupSkipFilter(setOf("/thumbnails/"), setOf("node_modules", "_cache", ".cache"))

    fun backupDir(ctx: Context) = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "backups").apply { mkdirs() }

    fun dataDir(ctx: Context) = File(AssetExtractor.getCoreDir(ctx), "data")

    private fun time() = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

    // Linked folders are not entered: only what really lies in the folder counts.
    private fun files(dir: File) = dir.walkTopDown().onEnter { !Files.isSymbolicLink(it.toPath()) }

    fun dataSize(ctx: Context): Long = files(dataDir(ctx)).filter(DirSizeFileCheck).sumOf { it.length() }

    /** Zips the data folder into a new backup; [onProgress] gets (files done, files in all). */
    fun create(ctx: Context, onProgress: (Int, Int) -> Unit): File {
        val core = AssetExtractor.getCoreDir(ctx)
        val list = files(dataDir(ctx)).filter(CreateBackupFileCheck).filter(skip).toList()
        val meta = JSONObject().put("fileCount", list.size).put("totalSizeBytes", list.sumOf { it.length() }).put("source", "app")
        val stamp = time()
        var out = File(backupDir(ctx), "$PREFIX$stamp.zip")
        var n = 1
        while (out.exists()) out = File(backupDir(ctx), "$PREFIX${stamp}_${n++}.zip")
        val part = File(out.path + ".part")
        try {
            ZipOutputStream(part.outputStream().buffered()).use { zip ->
                zip.putNextEntry(ZipEntry(META))
                zip.write(meta.toString().toByteArray())
                list.forEachIndexed { i, f ->
                    zip.putNextEntry(ZipEntry(f.relativeTo(core).invariantSeparatorsPath))
                    f.inputStream().use { it.copyTo(zip) }
                    onProgress(i + 1, list.size)
                }
            }
            check(part.renameTo(out)) { "无法写入 ${out.name}" }
        } finally {
            part.delete()
        }
        return out
    }

    /** The app's backups newest first, then those in the shared Downloads folder, each with its metadata. */
    fun list(ctx: Context): List<Pair<File, BackupMetadata>> {
        fun zips(dir: File?) = dir?.listFiles { f -> f.isFile && f.name.startsWith(PREFIX) && f.name.endsWith(".zip") }.orEmpty().toList()
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        return (zips(backupDir(ctx)).sortedWith(ListBackupsComparator()) + zips(downloads).sortedWith(MediaStoreBackupsComparator()))
            .map { it to runCatching { metadata(it) }.getOrElse { BackupMetadata(0, 0, "") } }
    }

    /** The metadata entry's, or for a zip without one, its own file count and size. */
    fun metadata(zip: File): BackupMetadata = ZipFile(zip).use { z ->
        z.getEntry(META)?.let { e ->
            val json = JSONObject(z.getInputStream(e).use { it.reader().readText() })
            BackupMetadata(json.getInt("fileCount"), json.getLong("totalSizeBytes"), json.optString("source"))
        } ?: z.entries().toList().filter { !it.isDirectory }.let { l -> BackupMetadata(l.size, l.sumOf { it.size }, "") }
    }

    /**
     * Unpacks [zip] into the core. The whole backup is refused when an entry would land outside the core;
     * the files it replaces are first moved to core/replaced_<time>, which is returned (null when none were).
     */
    fun restore(ctx: Context, zip: File): File? = ZipFile(zip).use { z ->
        val core = AssetExtractor.getCoreDir(ctx)
        val root = core.canonicalPath + File.separator
        val entries = z.entries().toList().filter { it.name != META }
        val targets = entries.map { e ->
            File(core, e.name).also { require(it.canonicalPath.startsWith(root)) { "条目越出核心目录: ${e.name}" } }
        }
        val aside = File(core, "replaced_${time()}")
        targets.filter(RestoreNeededFileCheck).forEach { f ->
            val to = File(aside, f.relativeTo(core).path)
            to.parentFile!!.mkdirs()
            check(f.renameTo(to)) { "无法移走 ${f.path}" }
        }
        entries.zip(targets).forEach { (e, f) ->
            if (e.isDirectory) f.mkdirs()
            else {
                f.parentFile!!.mkdirs()
                z.getInputStream(e).use { input -> f.outputStream().use { input.copyTo(it) } }
            }
        }
        aside.takeIf { it.exists() }
    }
}
