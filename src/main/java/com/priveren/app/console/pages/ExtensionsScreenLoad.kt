/*
 * A suspending wrapper that returns whatever loadExtensions reads from coreDir.
 */
package com.priveren.app.console.pages

import java.io.File

suspend fun loadExtensionsFrom(coreDir: File): List<ExtensionInfo> {
    return loadExtensions(coreDir)
}
