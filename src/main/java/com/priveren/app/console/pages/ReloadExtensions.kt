/*
 * Delegates to loadExtensions to reread the extensions under coreDir, returning its list
 * unchanged.
 */
package com.priveren.app.console.pages

import java.io.File

fun reloadExtensions(coreDir: File): List<ExtensionInfo> {
    return loadExtensions(coreDir)
}
