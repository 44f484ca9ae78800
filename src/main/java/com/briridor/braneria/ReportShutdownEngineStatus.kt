/*
 * Passes the manager's current engine status to the configured observer.
 */
package com.briridor.braneria

@Suppress("RedundantSuspendModifier")
private suspend fun BraneRiaManager.reportShutdownEngineStatus() = config.braneRiaObserver.reportEngineStatusChanged(_engineStatus)
