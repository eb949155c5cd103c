package com.priveren.app.console.pages

/** Item key for the editor's lazy list: the line index itself. */
internal val IndexKey: (Int) -> Any = { it }
