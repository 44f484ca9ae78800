package com.briridor.braneria

/** Notify the observer that initialization has completed with the given result. */
private suspend fun BraneRiaManager.reportInitializationComplete(result: InitializationResult) =
  config.braneRiaObserver.initializationComplete(result)
