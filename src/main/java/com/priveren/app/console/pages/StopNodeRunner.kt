/*
 * Suspending helper that stops the node through a new NodeRunner and returns its result.
 */
package com.priveren.app.console.pages

import android.content.Context
import com.priveren.app.node.NodeRunner

suspend fun stopNodeRunner(ctx: Context): Boolean {
    return NodeRunner(ctx).stop()
}
