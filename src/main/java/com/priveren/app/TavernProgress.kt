package com.priveren.app

import com.priveren.app.node.NodeState

/**
 * Input is not clamped, so progress 0.5 reports 0.625 overall.
 */
val tavernProgress: suspend (Float, String) -> Unit = { progress, phase ->
    // Maps this stage's 0..1 progress onto the 0.30..0.95 span of the overall progress
    val mapped = 0.30f + (progress * 0.65f)
    NodeState.setProgress(mapped, phase)
}
