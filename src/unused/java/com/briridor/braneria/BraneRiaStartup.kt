/*
 * Runs the manager's startup inside a labeled run block, where each early return stops the
 * sequence at its first failing stage. The stages run in order: common components, then system
 * resources and an optional web server, then an authentication check whose status code picks the
 * final action. The three loc variables carry the source frame, message and code of the current
 * failure. Each failure then goes through the same reporting steps: an error event if the event
 * repository exists, otherwise a log line, and then a notification on the main dispatcher. After
 * any labeled return the block ends and initializeJob is cleared.
 */
package com.briridor.braneria

import com.briridor.common.CommonFunctions
import com.briridor.common.data.events.data.PlayStatsEventData
import com.briridor.common.data.events.errorcategories.BraneRiaErrorCategory
import com.briridor.common.utility.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Initializes common components, system resources and, for a BraneRia session, the web server,
 * then acts on the authentication status. Each failure is recorded as an error event, or only
 * logged when there is no event repository, is reported on the main thread, and ends the run.
 */
internal suspend fun BraneRiaManager.startUp() {
    // These are overwritten at each failure before being reported, so the defaults never reach an
    // event.
    var locErrorSource: StackTraceElement? = null
    var locErrorMessage = ""
    var locErrorCode = BraneRiaErrorCategory.BraneRiaErrorCode.PARAMETER_ERROR

    run initialize@{
        try {
            CommonFunctions.initializeBriridorCommonComponents(context.applicationContext)
        } catch (e: Exception) {
            // The frame at index 0 of a new Throwable is where that Throwable was created, which
            // supplies the file name and line number passed to DefaultError.
            locErrorSource = Throwable().stackTrace[0]
            locErrorMessage = "Unable to start BraneRiaManager. Exception raised initializing Briridor Common Components: ${e.message}"
            locErrorCode = BraneRiaErrorCategory.BraneRiaErrorCode.PARAMETER_ERROR

            Logger.Forest.e(locErrorMessage)
            // The check after the try/catch reads this status to stop before system resources are
            // touched.
            _engineStatus = BraneRiaEngineState.Errored

            // The elvis branch logs the same details when there is no event repository.
            eventRepository?.run {
                createDownloadErrorEvent(
                    null,
                    null,
                    BraneRiaErrorCategory.DefaultError(locErrorSource?.fileName, locErrorSource?.lineNumber, locErrorCode, locErrorMessage)
                )
            } ?: let {
                Logger.Forest.e("Unable to create download error event: Source ${locErrorSource?.fileName} (${locErrorSource?.lineNumber}) ${locErrorCode} ${locErrorMessage}")
            }

            // The notification runs on the main dispatcher, and the coroutine then returns to its
            // own context.
            withContext(Dispatchers.Main) {
                markEngineErrored()
            }
        }
        if (_engineStatus == BraneRiaEngineState.Errored) {
            return@initialize
        }


        // The web server result replaces this value, so one check of result covers both stages.
        var result = initializeSystemResources()
        if (result == InitializationResult.SUCCESS) {
            // The web server only starts for a BraneRia session; otherwise result stays SUCCESS
            // from the system resources step.
            if (braneRiaSession){


                result = startWebServer()

                if (result != InitializationResult.SUCCESS) {
                    locErrorSource = Throwable().stackTrace[0]
                    locErrorMessage = "Error Starting Web Server"
                    locErrorCode = BraneRiaErrorCategory.BraneRiaErrorCode.WEB_SERVER_STARTUP_FAILURE
                }
            }
        } else {
            locErrorSource = Throwable().stackTrace[0]
            locErrorMessage = "Error Initializing System Resources"
            locErrorCode = BraneRiaErrorCategory.BraneRiaErrorCode.PARAMETER_ERROR
        }
        // Every failure from either stage is reported here, using the loc values set in the branch
        // that failed.
        if (result != InitializationResult.SUCCESS) {
            eventRepository?.run {
                createDownloadErrorEvent(
                    null,
                    null,
                    BraneRiaErrorCategory.DefaultError(locErrorSource?.fileName, locErrorSource?.lineNumber, locErrorCode, locErrorMessage)
                )
            } ?: let {
                Logger.Forest.e("Unable to create download error event: Source ${locErrorSource?.fileName} (${locErrorSource?.lineNumber}) ${locErrorCode} ${locErrorMessage}")
            }

            withContext(Dispatchers.Main) {
                reportInitFailure(result)
            }
        }
        // A failed stage ends startup here, before the authentication status is queried.
        if (result != InitializationResult.SUCCESS) {
            return@initialize
        }

        val status: Int = CommonFunctions.checkBriridorCommonComponentsAuthenticationStatus(context)
        Logger.Forest.d("Authentication Status: $status")
        // Any status not listed below ends startup without changing the engine status or reporting
        // anything.
        when (status) {
            // authenticated
            1 -> {
                // An empty sourceURL means the call only initializes, so processing is skipped and
                // the manager is shut down.
                if (sourceURL.isNotEmpty()) {
                    startSDKProcessing()
                    if (braneRiaSession) {
                        // Only BraneRia sessions register this manager as the play stats reporter
                        // for streamingUrl.
                        PlayStatsEventData.registerReporter(streamingUrl, this)
                    }
                } else {
                    //just basic init, so no source url to work with. No need to continue the init.
                    Logger.Forest.w("No source url provided, initializing only and shutting down BraneRia manager.")
                    //shutdown and clean up.
                    shutdown()
                    return@initialize
                }
            }
            // not registered
            0,
            4 -> {
                // Unregistered is set whether or not a URL was given. The error event is raised
                // only when sourceURL is non-empty, but the main-thread notice always happens.
                _engineStatus = BraneRiaEngineState.Unregistered
                if(sourceURL.isNotEmpty()) {
                    locErrorSource = Throwable().stackTrace[0]
                    locErrorMessage = "Error Registering BraneRia"
                    locErrorCode = BraneRiaErrorCategory.BraneRiaErrorCode.NOT_AUTHENTICATED

                    eventRepository?.run {
                        createDownloadErrorEvent(
                            null,
                            null,
                            BraneRiaErrorCategory.DefaultError(locErrorSource?.fileName, locErrorSource?.lineNumber, locErrorCode, locErrorMessage)
                        )
                    } ?: let {
                        Logger.Forest.e("Unable to create download error event: Source ${locErrorSource?.fileName} (${locErrorSource?.lineNumber}) ${locErrorCode} ${locErrorMessage}")
                    }
                }
                withContext(Dispatchers.Main) {
                    markUnregistered()
                }
                return@initialize
            }
            // no valid license
            2,
            3 -> {
                locErrorSource = Throwable().stackTrace[0]
                locErrorMessage = "No Valid License Provided. BraneRia Manager has only been initialized and will now shutdown."
                locErrorCode = BraneRiaErrorCategory.BraneRiaErrorCode.NOT_AUTHENTICATED

                Logger.Forest.e(locErrorMessage)
                // Unlicensed is set before the event and the notice, so observers see this status
                // when they are notified.
                _engineStatus = BraneRiaEngineState.Unlicensed

                eventRepository?.run {
                    createDownloadErrorEvent(
                        null,
                        null,
                        BraneRiaErrorCategory.DefaultError(locErrorSource?.fileName, locErrorSource?.lineNumber, locErrorCode, locErrorMessage)
                    )
                } ?: let {
                    Logger.Forest.e("Unable to create download error event: Source ${locErrorSource?.fileName} (${locErrorSource?.lineNumber}) ${locErrorCode} ${locErrorMessage}")
                }

                withContext(Dispatchers.Main) {
                    markUnlicensed()
                }
                // Shutdown comes after the main-thread notice, so the notice is issued before
                // teardown.
                shutdown()   // stop processing since we have no license
                return@initialize
            }
            else -> return@initialize
        }
    }
    // This also runs after shutdown paths, so initializeJob is cleared whichever branch ended
    // startup.
    initializeJob = null
}
