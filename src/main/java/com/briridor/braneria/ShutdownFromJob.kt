/*
 * Calls the manager's shutdown from a suspending context and returns its result.
 */
package com.briridor.braneria

private suspend fun BraneRiaManager.shutdownFromJob() = shutdown()
