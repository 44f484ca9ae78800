/*
 * Suspends the caller until the given shutdown job has completed.
 */
package com.briridor.braneria

import kotlinx.coroutines.Job

private suspend fun BraneRiaManager.awaitShutdownJob(shutdownJob: Job) = shutdownJob.join()
