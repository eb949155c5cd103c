/*
 * Holds the server's lifecycle state, a startup progress value and its phase text as StateFlows.
 * Only the setters here write them; readers get read-only views and always see the latest value.
 */
package com.priveren.app.node

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The tavern server's state and startup progress, shared by the runner and the console. */
object NodeState {
    enum class State { STOPPED, STARTING, RUNNING }

    private val _state = MutableStateFlow(State.STOPPED)
    val state: StateFlow<State> = _state

    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress

    private val _phase = MutableStateFlow("")
    val phase: StateFlow<String> = _phase

    fun setState(state: State) {
        _state.value = state
    }

    fun setProgress(progress: Float, phase: String) {
        _progress.value = progress
        _phase.value = phase
    }
}
