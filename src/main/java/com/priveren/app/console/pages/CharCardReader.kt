package com.priveren.app.console.pages

import android.content.Context
import com.priveren.app.update.str
import com.priveren.app.util.AssetExtractor
import java.io.DataInputStream
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Every readable card of the core's characters folder (PNGs at its root and in per-character folders); unreadable ones are skipped. */
internal fun loadCharacters(ctx: Context): List<CharCardInfo> {
    val user = File(AssetExtractor.getCoreDir(ctx), "data/default-user")
    val worlds = File(user, "worlds")
    fun isPng(f: File) = f.isFile && f.extension.equals("png", ignoreCase = true)
    return File(user, "characters").listFiles().orEmpty().sortedBy { it.name.lowercase() }.mapNotNull { f ->
        val pngs = if (f.isDirectory) f.listFiles().orEmpty().filter(::isPng).sorted() else listOf(f).filter(::isPng)
        val fsName = if (f.isDirectory) f.name else f.nameWithoutExtension
        pngs.firstNotNullOfOrNull { runCatching { readCharCard(it, fsName, worlds) }.getOrNull() }
    }
}

/** The text of the PNG's tEXt chunk with keyword "chara", or null when it has none. */
private fun readCharaChunk(png: File): String? {
    DataInputStream(png.inputStream().buffered()).use { s ->
        val sig = ByteArray(8).also(s::readFully)
        require(sig.contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))) { "not a PNG" }
        while (true) {
            val len = s.readInt()
            require(len in 0..png.length()) { "bad chunk" }
            val type = String(ByteArray(4).also(s::readFully), Charsets.ISO_8859_1)
            if (type == "IEND") return null
            val data = ByteArray(len).also(s::readFully)
            s.readInt() // CRC
            val z = data.indexOf(0)
            if (type == "tEXt" && z > 0 && String(data, 0, z, Charsets.ISO_8859_1) == "chara") {
                return String(data, z + 1, len - z - 1, Charsets.ISO_8859_1)
            }
        }
    }
}

private fun JSONArray?.strings() = (0 until (this?.length() ?: 0)).map { this!!.optString(it) }
private fun JSONArray?.objects() = (0 until (this?.length() ?: 0)).mapNotNull { this!!.optJSONObject(it) }

/** Reads the card embedded in [png] (the `data` object of spec v2, or the flat v1 fields) and the lorebook it links. */
internal fun readCharCard(png: File, fsName: String, worldsDir: File): CharCardInfo {
    val card = JSONObject(String(Base64.getMimeDecoder().decode(readCharaChunk(png) ?: error("no card data")), Charsets.UTF_8))
    val d = card.optJSONObject("data") ?: card
    val ext = d.optJSONObject("extensions")
    val scripts = ext?.optJSONArray("regex_scripts").objects()
    val world = ext?.str("world").orEmpty()
    val worldFile = File(worldsDir, "$world.json")
    return CharCardInfo(
        name = d.str("name").ifBlank { fsName },
        creator = d.str("creator"),
        tags = d.optJSONArray("tags").strings(),
        description = d.str("description"),
        personality = d.str("personality"),
        scenario = d.str("scenario"),
        firstMessage = d.str("first_mes"),
        bookEntries = d.optJSONObject("character_book")?.optJSONArray("entries").objects().map {
            CharBookEntry(it.optJSONArray("keys").strings().joinToString(","), it.optJSONArray("secondary_keys").strings(), it.str("content"))
        },
        regexRules = scripts.map { CharRegexRule(it.str("scriptName"), it.optBoolean("runOnEdit")) },
        regexScripts = scripts.map { RegexScriptInfo(it.str("scriptName"), it.str("findRegex"), it.str("replaceString")) },
        worldBooks = if (world.isBlank() || !worldFile.isFile) emptyList()
            else runCatching { listOf(readWorldBook(world, worldFile)) }.getOrDefault(emptyList()),
        avatarPath = png.absolutePath,
        fsName = fsName,
    )
}

/** A lorebook file: {"entries": {"0": {key, comment, content}, ...}} in the order of its numbered keys. */
private fun readWorldBook(name: String, file: File): WorldBookInfo {
    val entries = JSONObject(file.readText()).optJSONObject("entries") ?: JSONObject()
    val list = entries.keys().asSequence().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }.mapNotNull { entries.optJSONObject(it) }
        .map { WorldBookEntry(it.str("comment"), it.optJSONArray("key").strings(), it.str("content")) }.toList()
    return WorldBookInfo(name, file.absolutePath, list.size, list)
}
