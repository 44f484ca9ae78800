/*
 * Runs the startup sequence for a BraneRiaManager as a suspend extension. First it initializes the
 * common components, then the system resources, then the web server for BraneRia sessions only,
 * and finally checks the license. A failure at any step fills the shared errorLine, errorMessage
 * and errorCode, records a download error event (or logs one when eventRepository is null) and
 * tells config.braneRiaObserver. The manager's _engineStatus decides whether later steps run.
 * initializeJob is cleared at the end.
 */
package com.briridor.braneria

import com.briridor.common.CommonFunctions
import com.briridor.common.data.events.data.PlayStatsEventData
import com.briridor.common.data.events.errorcategories.BraneRiaErrorCategory
import com.briridor.common.utility.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Initializes the common components and system resources, checks the license status and then
 * either starts processing or shuts the manager down. Observer callbacks are delivered on the main thread.
 */
internal suspend fun BraneRiaManager.runInitialization() {
    // These three are overwritten together by each failure branch before they are packed into a
    // DefaultError, so a branch never reports another branch's values.
    var errorLine: StackTraceElement? = null
    var errorMessage = ""
    var errorCode: BraneRiaErrorCategory.BraneRiaErrorCode = BraneRiaErrorCategory.BraneRiaErrorCode.PARAMETER_ERROR
    try {
        CommonFunctions.initializeBriridorCommonComponents(context.applicationContext)
    } catch (er: Exception) {
        // stackTrace[0] of a new Throwable is the frame where it is created, here in this
        // function, so the event points at this catch block rather than where er was thrown.
        errorLine = Throwable().stackTrace[0]
        errorMessage =
            "Unable to start BraneRiaManager. Exception raised initializing Briridor Common Components: ${er.message}"
        errorCode = BraneRiaErrorCategory.BraneRiaErrorCode.PARAMETER_ERROR
        Logger.Forest.e(errorMessage)
        // Setting Errored is what skips the rest of the sequence, since the check below reads this
        // field.
        _engineStatus = BraneRiaEngineState.Errored
        // With no repository, the same details go to the log instead, so the failure is always
        // recorded somewhere.
        if (eventRepository != null) eventRepository!!.createDownloadErrorEvent(
            null,
            null,
            BraneRiaErrorCategory.DefaultError(
                errorLine?.fileName,
                errorLine?.lineNumber,
                errorCode,
                errorMessage
            )
        ) else Logger.e(
            "Unable to create download error event: Source ${errorLine?.fileName} (${errorLine?.lineNumber}) $errorCode $errorMessage"
        )
        withContext(Dispatchers.Main) { config.braneRiaObserver.reportEngineStatusChanged(_engineStatus) }
    }
    // False only when common component initialization failed above; otherwise _engineStatus is
    // whatever it held before this call.
    if (_engineStatus != BraneRiaEngineState.Errored) {
        var initializationResult = initializeSystemResources()
        // If system resources fail, the web server is never attempted and the error details
        // describe the resource failure.
        if (initializationResult == InitializationResult.SUCCESS) {
            if (braneRiaSession) {
                // The web server starts only for BraneRia sessions. Its result overwrites
                // initializationResult, so the one failure check below covers both steps.
                initializationResult = startWebServer()
                if (initializationResult != InitializationResult.SUCCESS) {
                    // Error starting web server
                    errorLine = Throwable().stackTrace[0]
                    errorMessage = "Error Starting Web Server"
                    errorCode = BraneRiaErrorCategory.BraneRiaErrorCode.WEB_SERVER_STARTUP_FAILURE
                }
            }
        } else {
            // Error initializing system resources
            errorLine = Throwable().stackTrace[0]
            errorMessage = "Error Initializing System Resources"
            errorCode = BraneRiaErrorCategory.BraneRiaErrorCode.PARAMETER_ERROR
        }
        // In this function initializationComplete is reached only through this failure branch; the
        // success path goes straight on to the license check without calling it.
        if (initializationResult != InitializationResult.SUCCESS) {
            if (eventRepository != null) eventRepository!!.createDownloadErrorEvent(
                null,
                null,
                BraneRiaErrorCategory.DefaultError(
                    errorLine?.fileName,
                    errorLine?.lineNumber,
                    errorCode,
                    errorMessage
                )
            ) else Logger.e(
                "Unable to create download error event: Source ${errorLine?.fileName} (${errorLine?.lineNumber}) $errorCode $errorMessage"
            )
            withContext(Dispatchers.Main) {
                config.braneRiaObserver.initializationComplete(
                    initializationResult
                )
            }
        }

        // Still SUCCESS here means both the resource step and, for BraneRia sessions, the web
        // server step succeeded.
        if (initializationResult == InitializationResult.SUCCESS) {
            // check if Briridor Common Components are already authenticated
            val authResult = CommonFunctions.checkBriridorCommonComponentsAuthenticationStatus(context)
            Logger.Forest.d("Authentication Status: $authResult")
            // The status is an integer. Values other than 0 through 4 match the else branch, which
            // changes nothing: no status report and no shutdown.
            when (authResult) {
                // authenticated license
                1 -> {
                    // An empty sourceURL is treated as initialize-only, so shutdown runs without
                    // an error event.
                    if (sourceURL.isNotEmpty()) {
                        startSDKProcessing()
                        if (braneRiaSession) {
                            // The reporter is registered only after processing has started, and
                            // only for BraneRia sessions.
                            PlayStatsEventData.registerReporter(streamingUrl, this)
                        }
                    } else {
                        Logger.Forest.w("No source url provided, initializing only and shutting down BraneRia manager.")
                        // No source URL provided. Initiate manager shutdown.
                        shutdown()
                    }
                }

                // valid but unregistered
                0, 4 -> {
                    // The status is reported in every unregistered case, but an error event is
                    // created only when a source URL was given.
                    _engineStatus = BraneRiaEngineState.Unregistered
                    if (sourceURL.isNotEmpty()) {
                        // Produce error message and log event
                        errorLine = Throwable().stackTrace[0]
                        errorMessage = "Error Registering BraneRia"
                        errorCode = BraneRiaErrorCategory.BraneRiaErrorCode.NOT_AUTHENTICATED
                        if (eventRepository != null) eventRepository!!.createDownloadErrorEvent(
                            null,
                            null,
                            BraneRiaErrorCategory.DefaultError(
                                errorLine?.fileName,
                                errorLine?.lineNumber,
                                errorCode,
                                errorMessage
                            )
                        ) else Logger.e(
                            "Unable to create download error event: Source ${errorLine?.fileName} (${errorLine?.lineNumber}) $errorCode $errorMessage"
                        )
                    }
                    withContext(Dispatchers.Main) { config.braneRiaObserver.reportEngineStatusChanged(_engineStatus) }
                }

                // no valid license
                2, 3 -> {
                    // Unlike the unregistered branch, this one always logs, records an event and
                    // shuts down, whether or not a source URL exists.
                    errorLine = Throwable().stackTrace[0]
                    errorMessage =
                        "No Valid License Provided. BraneRia Manager has only been initialized and will now shutdown."
                    errorCode = BraneRiaErrorCategory.BraneRiaErrorCode.NOT_AUTHENTICATED
                    Logger.Forest.e(errorMessage)
                    _engineStatus = BraneRiaEngineState.Unlicensed
                    if (eventRepository != null) eventRepository!!.createDownloadErrorEvent(
                        null,
                        null,
                        BraneRiaErrorCategory.DefaultError(
                            errorLine?.fileName,
                            errorLine?.lineNumber,
                            errorCode,
                            errorMessage
                        )
                    ) else Logger.e(
                        "Unable to create download error event: Source ${errorLine?.fileName} (${errorLine?.lineNumber}) $errorCode $errorMessage"
                    )
                    // The Unlicensed status reaches the observer before shutdown starts.
                    withContext(Dispatchers.Main) { config.braneRiaObserver.reportEngineStatusChanged(_engineStatus) }
                    shutdown()
                }

                else -> {}
            }
        }
    }
    // Every path that completes the function, including both shutdown paths, ends here and drops
    // the job reference.
    initializeJob = null
}
