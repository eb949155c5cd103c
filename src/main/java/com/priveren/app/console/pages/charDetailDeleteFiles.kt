package com.priveren.app.console.pages

import android.content.Context
import com.priveren.app.util.AssetExtractor
import java.io.File

/**
 * Delete all files related to a character (card, chats, lorebook, notes)
 */
internal suspend fun charDetailDeleteFiles(ctx: Context, char: CharCardInfo) {
    val coreDir = AssetExtractor.getCoreDir(ctx)
    val charsDir = File(coreDir, "data/default-user/characters")
    val avatarFile = File(char.avatarPath)

    // Delete card: subfolder = whole dir; root-level = delete only the PNG
    val parentDir = avatarFile.parentFile
    // The folder is removed only if it sits directly inside characters/. A root-level card's
    // parent is characters/ itself, so deleting it recursively would wipe every card.
    if (parentDir != null && parentDir.parentFile?.absolutePath == charsDir.absolutePath) {
        parentDir.deleteRecursively()
    } else {
        avatarFile.delete()
    }

    // Delete chat history
    val chatsDir = File(coreDir, "data/default-user/chats")
    if (chatsDir.exists()) {
        // Chat folders match fsName only, ignoring case.
        chatsDir.listFiles()?.filter { dir ->
            dir.isDirectory &&
                dir.name.equals(char.fsName, ignoreCase = true)
        }?.forEach { it.deleteRecursively() }
    }

    // Delete character-specific lorebooks (only files that clearly belong to this char)
    val worldsDir = File(coreDir, "data/default-user/worlds")
    if (worldsDir.exists()) {
        // A lorebook counts as this character's if its file name without .json is name or fsName
        // (ignoring case), or if its path is one of worldBooks.
        worldsDir.listFiles()?.filter { f ->
            f.isFile && f.extension.equals("json", ignoreCase = true)
        }?.forEach { f ->
            val belongs = f.nameWithoutExtension.equals(char.name, ignoreCase = true)
                || f.nameWithoutExtension.equals(char.fsName, ignoreCase = true)
                || char.worldBooks.any { it.path == f.absolutePath }
            if (belongs) f.delete()
        }
    }

    // Delete any json files in the char folder
    val charFolder = File(char.avatarPath).parentFile
    // Skipped when the folder no longer exists, as after the recursive delete above, and for a
    // root-level card, whose parent is characters/ itself.
    if (charFolder?.isDirectory == true && charFolder.absolutePath != charsDir.absolutePath) {
        charFolder.listFiles()?.filter { f ->
            f.isFile && f.extension.equals("json", ignoreCase = true)
        }?.forEach { f ->
            // Unlike worlds/ above, every json in the char's own dir is deleted
            f.delete()
        }
    }

    // Delete group folders
    val groupChatsDir = File(coreDir, "data/default-user/groups")
    if (groupChatsDir.exists()) {
        groupChatsDir.listFiles()?.filter { dir ->
            dir.isDirectory && (
                dir.name.equals(char.fsName, ignoreCase = true)
                    || dir.name.equals(char.name, ignoreCase = true)
                )
        }?.forEach { it.deleteRecursively() }
    }

    // Delete character notes
    deleteNote(ctx, char.name)
}
