/*
 * Engine lifecycle states, from Initializing through Started to Shutdown or Errored.
 */
package com.briridor.braneria

enum class BraneRiaEngineState {
    Initializing,
    Unregistered,
    Unlicensed,
    Started,
    Shutdown,
    Errored,
}
