package com.priveren.app.console.pages

/** A character card read from the core's characters folder. */
data class CharCardInfo(
    val name: String,
    val creator: String,
    val tags: List<String>,
    val description: String,
    val personality: String,
    val scenario: String,
    val firstMessage: String,
    val bookEntries: List<CharBookEntry>,
    val regexRules: List<CharRegexRule>,
    val regexScripts: List<RegexScriptInfo>,
    val worldBooks: List<WorldBookInfo>,
    val avatarPath: String,
    val fsName: String,
)

/** An entry of the card's embedded character book. */
data class CharBookEntry(val primaryKey: String, val secondaryKeys: List<String>, val content: String)

/** A regex rule of the card, by its script. */
data class CharRegexRule(val script: String, val runOnEdit: Boolean)

data class RegexScriptInfo(val name: String, val findRegex: String, val replaceString: String)

/** A lorebook file of data/default-user/worlds that the card links. */
data class WorldBookInfo(val name: String, val path: String, val entryCount: Int, val entries: List<WorldBookEntry>)

data class WorldBookEntry(val comment: String, val keys: List<String>, val content: String)
