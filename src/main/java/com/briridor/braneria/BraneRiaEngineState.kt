package com.briridor.braneria

/**
 * Lifecycle states of the engine; Shutdown and Errored are distinct end states.
 */
internal enum class BraneRiaEngineState {
    Initializing,
    Unregistered,
    Unlicensed,
    Started,
    Shutdown,
    Errored,
}
