package com.priveren.app.console.pages

import androidx.compose.material3.Text
import android.content.Context
import androidx.compose.runtime.Composable

@Composable
internal fun CharactersPage() {
    Text("Characters")
}

internal fun loadAllNotes(ctx: Context): Map<String, String> = TODO("issue #5")

internal fun saveNote(ctx: Context, name: String, text: String): Unit = TODO("issue #5")

internal fun deleteNote(ctx: Context, name: String): Unit = TODO("issue #5")

@Composable
internal fun CollapsibleSection(label: String, text: String): Unit = TODO("issue #5")

@Composable
internal fun WorldBookEntryDetails(entry: WorldBookEntry): Unit = TODO("issue #5")
