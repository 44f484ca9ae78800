package com.briridor.braneria

/** Notify the observer that the engine status has changed. */
private suspend fun BraneRiaManager.reportEngineStatusChanged() =
  config.braneRiaObserver.reportEngineStatusChanged(_engineStatus)
