/*
 * Slows delivery of proxied media segments so the player stays at a chosen bitrate, and writes
 * each decision back into the shared config. onSegmentRequest is the entry for each request: it
 * first runs the init-section checks (hasInitMismatch, then handleInitMismatch), and otherwise
 * compares the segment's bitrate with the bitrate statistics. Those comparisons move the monitor
 * through ThrottleState values and adjust config.preferredVideoStream through throttleToMean,
 * updateThrottleBitrate and recordMiss. When throttling applies, applyThrottleDelay writes a
 * per-chunk delay onto the response. The fields, streamIndex above all, must stay in step with
 * config.preferredVideoStream and config.progressivePreferredVideoStreams. In any mode other than
 * Basic, the preferred stream must be set before a non-key video segment arrives, or an exception
 * is thrown.
 */
package app.braneria.throttle

import com.briridor.common.utility.Logger
import com.briridor.braneria.BraneRiaConfigImpl
import com.briridor.braneria.BraneRiaProcessingMode
import java.util.concurrent.TimeUnit
import braneria.manifest.SegmentItem
import braneria.manifest.VideoStream

/**
 * The fields below mirror flags kept in config: playerThrottled, and isThrottled on each stream.
 * Each transition below updates both sides together.
 */
class ThrottleBandwidthMonitor(val config: BraneRiaConfigImpl)
{
    /**
     * Bitrate of the preferred stream the last time startThrottling ran. While throttled, a
     * request at or above it counts as a hit, and one below it counts as a miss.
     */
    var targetBitrate = 0L
    /**
     * Rate used for the delay. It equals targetBitrate at the highest stream; otherwise it is
     * targetBitrate plus the gap to the next stream up. Both values stay 0 until startThrottling
     * first runs, and no delay is applied while they are equal.
     */
    var throttleBitrate = 0L
    var state: ThrottleState = ThrottleState.ThrottleBandwidthState_TooFewSamples
    var throttled = false
    /**
     * Position of config.preferredVideoStream in progressivePreferredVideoStreams. The searches
     * below treat that list as sorted by ascending bitrate.
     */
    var streamIndex = 0
    /**
     * Compared with throttlePlayerRequestsRequiredForBitrateChange. Each entry into a throttling
     * state resets this counter and missCount.
     */
    var hitCount = 0
    var missCount = 0
    /**
     * Root bitrate of the last alternative item seen with a positive bitrate. While it is 0, video
     * requests are never checked for a mismatch.
     */
    var initBitrate: Long = 0L
    /**
     * Video bitrate whose stream carries isThrottled while the mismatch state lasts.
     * applyThrottleDelay uses it as the delay rate.
     */
    var mismatchBitrate: Long = 0L
    /**
     * Scales the gap between neighbouring streams in startThrottling. At 1.0 the full gap is
     * added.
     */
    val bitrateFactor = 1.0

    init
    {
        // In Backstop mode the preferred stream is checked and throttling figures are set once,
        // here. Construction throws if the stream is missing or not in the list.
        if(config.processingMode == BraneRiaProcessingMode.Backstop)
            checkPreferredStream()
    }

    /**
     * Builds the message from the state already updated by onSegmentRequest. The prev arguments
     * hold the values captured before that update, so the text can tell repeat, lowering and
     * first-time cases apart.
     */
    fun logState(prev: ThrottleState, prevVideoStream: VideoStream, prevThrottled: Boolean, segBitrate: Long)
    {
        val message = when(state)
        {
            ThrottleState.ThrottleBandwidthState_TooFewSamples ->
                "BraneRia bandwidth monitor: Requested bitrate: $segBitrate. " +
                        "Control limit threshold not established, normal playback continuing."

            ThrottleState.ThrottleBandwidthState_NormalPlayback ->
                "BraneRia bandwidth monitor: Requested bitrate: $segBitrate. Normal playback continuing."
            ThrottleState.ThrottleBandwidthState_ControlLimitViolation ->
                "BraneRia bandwidth monitor: Requested bitrate: $segBitrate. Control limit violation, throttling enabled for bitrate ${config.preferredVideoStream!!.bitrate}."

            ThrottleState.ThrottleBandwidthState_BitrateAboveMean ->
            {
                // Same state as before and the same preferred stream means throttling simply
                // continued. A changed stream while already throttled means it was lowered.
                if( prev == ThrottleState.ThrottleBandwidthState_BitrateAboveMean && prevVideoStream == config.preferredVideoStream )
                    "BraneRia bandwidth monitor: Requested bitrate: $segBitrate. Bandwidth mean ${config.bitrateStatistics.mean * 1E06} is still below requested bitrate, throttling will continue."
                else if( prevThrottled )
                    "BraneRia bandwidth monitor: Requested bitrate: $segBitrate. Bandwidth mean ${config.bitrateStatistics.mean * 1E06} is still below requested bitrate, lowering throttle bitrate from ${prevVideoStream.bitrate} to ${config.preferredVideoStream!!.bitrate}."
                else
                    "BraneRia bandwidth monitor: Requested bitrate: $segBitrate. Bandwidth mean ${config.bitrateStatistics.mean * 1E06} is below requested bitrate, throttling enabled for bitrate ${config.preferredVideoStream!!.bitrate}."
            }

            ThrottleState.ThrottleBandwidthState_BitrateMiss ->
                "BraneRia bandwidth monitor: Requested bitrate: $segBitrate. Bitrate miss recorded. Hits: $hitCount Misses: $missCount Threshold: ${config.throttlePlayerRequestsRequiredForBitrateChange}."
            ThrottleState.ThrottleBandwidthState_BitrateMissThresholdReached ->
                "BraneRia bandwidth monitor: Requested bitrate: $segBitrate. Request miss threshold reached, lowering throttle bitrate from ${prevVideoStream.bitrate} to ${config.preferredVideoStream!!.bitrate}."

            ThrottleState.ThrottleBandwidthState_BitrateHit ->
                "BraneRia bandwidth monitor: Requested bitrate: $segBitrate. Bitrate hit recorded. Hits: $hitCount Misses: $missCount Threshold: ${config.throttlePlayerRequestsRequiredForBitrateChange}."
            ThrottleState.ThrottleBandwidthState_BitrateHitWithControlLimitViolation ->
            {
                // At index 0, onSegmentRequest does not count misses, so that case gets its own
                // wording.
                if( streamIndex == 0 )
                    "BraneRia bandwidth monitor: Requested bitrate: $segBitrate. Bitrate hit recorded with a control limit violation, hit count reset to 0. Misses are ignored when throttling at the lowest bitrate. Hits: $hitCount Misses: $missCount Threshold: ${config.throttlePlayerRequestsRequiredForBitrateChange}."
                else
                    "BraneRia bandwidth monitor: Requested bitrate: $segBitrate. Bitrate hit recorded with a control limit violation, hit count reset to 0 and miss recorded. Hits: $hitCount Misses: $missCount Threshold: ${config.throttlePlayerRequestsRequiredForBitrateChange}."
            }

            ThrottleState.ThrottleBandwidthState_BitrateHitWithControlLimitViolationAndMissThresholdReached ->
                "BraneRia bandwidth monitor: Requested bitrate: $segBitrate. Bitrate hit recorded with a control limit violation but miss threshold reached. Lowering throttle bitrate from ${prevVideoStream.bitrate} to ${config.preferredVideoStream!!.bitrate}."
            ThrottleState.ThrottleBandwidthState_BitrateHitThresholdReached ->
                "BraneRia bandwidth monitor: Requested bitrate: $segBitrate. Request hit threshold reached, throttling disabled."
            ThrottleState.ThrottleBandwidthState_MediaInitializationSectionMismatch ->
                "BraneRia bandwidth monitor: Requested bitrate: $segBitrate. MediaInitialization Section Mismatch"
        }
        Logger.v( message )
    }

    /**
     * In Monitor mode, a miss that brings missCount to the threshold steps the preferred stream
     * down one place. Outside Monitor mode the counter is not reset here and keeps rising, and the
     * state is BitrateMiss.
     */
    fun recordMiss()
    {
        missCount++
        if (missCount == config.throttlePlayerRequestsRequiredForBitrateChange && config.processingMode == BraneRiaProcessingMode.Monitor)
        {
            this.state = ThrottleState.ThrottleBandwidthState_BitrateMissThresholdReached
            // Both counters restart so the lower stream is judged afresh.
            hitCount = 0
            missCount = 0

            // Moves the isThrottled flag to the next lower stream, then recomputes the rates.
            // Example: with streams 1M, 2M, 4M and index 2, the index becomes 1, target becomes 2M
            // and throttle becomes 2M + (4M - 2M) = 4M.
            if( streamIndex != 0 )
            {
                config.preferredVideoStream!!.isThrottled = false
                streamIndex--
                config.preferredVideoStream = config.progressivePreferredVideoStreams[streamIndex]
                config.preferredVideoStream!!.isThrottled = true
                startThrottling()
            } else
            {
                // No lower stream exists at index 0. The assert fires only when JVM assertions are
                // enabled; otherwise the counters stay reset and the stream is unchanged.
                assert(false) { "Bitrate miss cannot be recorded at the lowest available bitrate!" }
            }
        }
        else
        {
            this.state = ThrottleState.ThrottleBandwidthState_BitrateMiss
        }
    }

    /**
     * Picks the highest stream whose bitrate is strictly below the mean in bps, and updates
     * streamIndex to match. Example: with streams 1M, 2M, 4M and a mean of 3.5M, it picks index 1
     * (2M). This method does not touch isThrottled flags or call startThrottling; the caller does
     * both.
     */
    fun throttleToMean(bandwidthMeanBps: Double, segBitrate: Long)
    {
        //Throttling not supported in Backstop mode, noop
        if( config.processingMode == BraneRiaProcessingMode.Backstop )
            return

        if (config.braneRiaLoggingEnabled)
        {
            Logger.v("Bandwidth mean $bandwidthMeanBps is below requested bitrate $segBitrate.")
        }
        var bestMatchStream: VideoStream? = null
        for (i in config.progressivePreferredVideoStreams.indices.reversed())
        {
            if (config.progressivePreferredVideoStreams[i].bitrate < bandwidthMeanBps)
            {
                streamIndex = i
                bestMatchStream = config.progressivePreferredVideoStreams[i]
                break
            }
        }

        if( bestMatchStream == null )
        {
            Logger.w( "No bitrate exists below the current bandwidth mean.  Playback likely to halt!" )
            // If even the lowest stream is at or above the mean, index 0 is still used. Example: a
            // mean of 0.8M falls back to 1M.
            streamIndex = 0
            bestMatchStream = config.progressivePreferredVideoStreams[streamIndex]
        }

        // streamIndex has already been set by the loop, so only the log differs between these
        // branches.
        if( bestMatchStream == config.preferredVideoStream  )
        {
            if (config.braneRiaLoggingEnabled)
            {
                Logger.v("Bandwidth mean is below current bitrate but preferred stream is unchanged.")
            }
        }
        else
        {
            if (config.braneRiaLoggingEnabled)
            {
                val previousBitrate = config.preferredVideoStream!!.bitrate
                Logger.v( "Updating preferred video stream to below bandwidth mean.  Bitrate changed from ${previousBitrate} to ${bestMatchStream.bitrate}." )
            }
            config.preferredVideoStream = bestMatchStream
        }
    }

    /**
     * indexOf relies on the preferred stream being an element of the list, matched by equals.
     */
    fun checkPreferredStream()
    {
        if (config.preferredVideoStream == null)
        {
            throw IllegalArgumentException("Preferred Video Stream not set!")
        }
        streamIndex = config.progressivePreferredVideoStreams.indexOf(config.preferredVideoStream)
        if (streamIndex == -1)
        {
            throw IllegalArgumentException("Target bitrate $targetBitrate not found in available list of bitrates.")
        }
        // Rates are computed before the top-stream check, so at the top throttleBitrate stays
        // equal to targetBitrate.
        startThrottling()
        // The highest stream has nothing above it to limit, so both throttling flags are cleared.
        if (streamIndex == config.progressivePreferredVideoStreams.size - 1)
        {
            Logger.w("Target bitrate $targetBitrate is already set at the highest bitrate. Throttling is not necessary.")
            throttled = false
            config.preferredVideoStream!!.isThrottled = false
        }
        if (config.braneRiaLoggingEnabled && throttled)
        {
            Logger.v("Setting initial throttle bitrate to $throttleBitrate to achieve target bitrate of $targetBitrate. Using ${config.throttleDataChunkCount} data chunks for socket writes.")
        }
    }

    /**
     * Assumes streamIndex already points at the preferred stream. This method sets only the two
     * rates; the throttled flags are set by its callers.
     */
    fun startThrottling()
    {
        targetBitrate = config.preferredVideoStream!!.bitrate
        throttleBitrate = targetBitrate
        // Example: with streams 1M, 2M, 4M and index 0, target is 1M, the delta is 2M - 1M = 1M,
        // and throttle becomes 2M.
        if (streamIndex < config.progressivePreferredVideoStreams.size - 1)
        {
            val streamBelow = config.progressivePreferredVideoStreams[streamIndex]
            val streamAbove = config.progressivePreferredVideoStreams[streamIndex + 1]
            val targetBitrateDelta = (streamAbove.bitrate - streamBelow.bitrate) * bitrateFactor
            throttleBitrate = (targetBitrate + targetBitrateDelta).toLong()
            if (config.braneRiaLoggingEnabled)
            {
                Logger.v("Throttling started. Setting throttle bitrate to $throttleBitrate to achieve target bitrate of $targetBitrate.")
            }
        }
        else
        {
            if (config.braneRiaLoggingEnabled)
            {
                Logger.v("Throttling started. Serving highest bitrate of $targetBitrate. Bandwidth will be monitored but not restricted.")
            }
        }
    }

    /**
     * Follows the bitrate the player actually chose while not throttled. It searches only on the
     * side of streamIndex where the requested bitrate lies, and needs an exact match. It leaves
     * targetBitrate and throttleBitrate alone.
     */
    fun updateThrottleBitrate(segBitrate: Long)
    {
        //Update not supported in Backstop mode, noop
        if( config.processingMode == BraneRiaProcessingMode.Backstop )
            return

        if( segBitrate != config.preferredVideoStream!!.bitrate )
        {
            var newPreferred: VideoStream? = null
            if (segBitrate < config.preferredVideoStream!!.bitrate)
            {
                // Example: preferred 4M at index 2, and a request at 1M. The search runs from
                // index 1 down to 0 and stops at index 0.
                for (i in streamIndex - 1 downTo 0)
                {
                    if (segBitrate == config.progressivePreferredVideoStreams[i].bitrate)
                    {
                        streamIndex = i
                        newPreferred = config.progressivePreferredVideoStreams[i]
                        break
                    }
                }
            }
            else
            {
                for (i in streamIndex + 1 until config.progressivePreferredVideoStreams.size)
                {
                    if (segBitrate == config.progressivePreferredVideoStreams[i].bitrate)
                    {
                        streamIndex = i
                        newPreferred = config.progressivePreferredVideoStreams[i]
                        break
                    }
                }
            }
            // This check runs only when JVM assertions are enabled.
            assert(newPreferred != null) { "Unable to find matching bitrate to update preferredVideoStream!" }
            if (config.braneRiaLoggingEnabled)
            {
                Logger.v("Updating preferred video stream.  Bitrate changed from ${config.preferredVideoStream!!.bitrate} to ${newPreferred!!.bitrate}.")
            }
            config.preferredVideoStream = newPreferred
        }
    }

    fun applyThrottleDelay(response : Response, segBitrateLong : Long, lookupNanos: Double)
    {
        // Rounds the byte count up to a multiple of the chunk count. Example: 1001 bytes with 4
        // chunks gives 1001 + 3 = 1004, so 1004 / 4 = 251 bytes a chunk. An exact multiple is left
        // unchanged.
        val bytesToThrottle = response.byteCount + (config.throttleDataChunkCount - response.byteCount % config.throttleDataChunkCount) % config.throttleDataChunkCount
        // Uses the unrounded byte count. Example: 1,000,000 bytes at 4,000,000 bps gives 8E06 /
        // 4E06 = 2.0 s.
        val secondsToRead = response.byteCount * 8.0 / segBitrateLong.toDouble()
        // Seconds are scaled to nanoseconds, then the third argument is subtracted: the proxy
        // passes the time its lookup of the item took, in nanoseconds. Example: 2.0 s after a 3 ms
        // lookup gives 2E09 - 3E06 = 1.997E09. No delay is set when the result is zero or negative.
        var delayInterval = secondsToRead * 1E09 - lookupNanos
        // When the result is not positive the response is left untouched, so it is sent without
        // delay.
        if (delayInterval > 0)
        {
            // Splits the total delay evenly across the chunks. Example: 1.997E09 ns over 4 chunks
            // gives 4.9925E08 ns per chunk, with 251 bytes per chunk from the rounded count.
            val bytesPerChunk = bytesToThrottle / config.throttleDataChunkCount
            delayInterval /= config.throttleDataChunkCount
            val delayDuration = delayInterval.toLong()

            response.bytesPerChunk = bytesPerChunk
            response.delayPerChunk = delayDuration
            response.timeUnit = TimeUnit.NANOSECONDS
        }
    }

    /**
     * Returns true either while already in the mismatch state, or when a non-key video request
     * differs from the recorded init bitrate. Example: with init at 2M, a request at 4M returns
     * true. Alternative items only record their bitrate and return false. Key segments and other
     * items return false outside the mismatch state.
     */
    fun hasInitMismatch( segmentStreamItem : SegmentItem ) : Boolean
    {
        var mismatch = false
        // Once in the mismatch state, every request is routed to handleInitMismatch.
        if( state == ThrottleState.ThrottleBandwidthState_MediaInitializationSectionMismatch )
            mismatch = true
        else if( segmentStreamItem.isAlternative && segmentStreamItem.rootBitrate > 0L )
        {
            //Save the init bitrate for mismatch detection
            initBitrate = segmentStreamItem.rootBitrate
            Logger.v( "Media Initialization Section set at bitrate ${segmentStreamItem.rootBitrate}")
        }
        else if( segmentStreamItem.isVideo && !segmentStreamItem.isKeySegment && initBitrate > 0L )
        {
            //Check for mismatch against previously set init bitrate
            mismatch = initBitrate != segmentStreamItem.rootBitrate
            // Only the first mismatch is logged here; handleInitMismatch then takes every later
            // request.
            if( mismatch )
                Logger.v( "Media Initialization Section mismatch. Bitrate was $initBitrate, request is ${segmentStreamItem.rootBitrate}")
        }

        return mismatch
    }

    /**
     * The first call enters the mismatch state and moves isThrottled from the preferred stream to
     * the stream at the mismatched bitrate. Later calls leave the state when a new init section is
     * requested, or when video returns to the init bitrate. Otherwise they keep, or move, the
     * throttled stream.
     */
    fun handleInitMismatch( response : Response, segmentStreamItem : SegmentItem, lookupNanos: Double )
    {
        // Stays empty in the last branch, which logs on its own, so the later Logger.v call gets
        // an empty string there.
        var message = ""
        if( state != ThrottleState.ThrottleBandwidthState_MediaInitializationSectionMismatch )
        {
            //Enter init section mismatch state
            state = ThrottleState.ThrottleBandwidthState_MediaInitializationSectionMismatch

            //Disable throttling for current stream
            config.preferredVideoStream?.isThrottled = false

            //Determine the stream index for the mismatched bitrate and enable throttling on that stream
            mismatchBitrate = segmentStreamItem.rootBitrate
            // Finds the first stream with an equal bitrate. Throttling is still enabled even when
            // none is found.
            var videoStreamIndex = config.progressivePreferredVideoStreams.indexOfFirst { it.bitrate == mismatchBitrate }
            if( videoStreamIndex == -1 )
                Logger.e( "No video stream found with matching bitrate of $mismatchBitrate")
            else
                config.progressivePreferredVideoStreams[videoStreamIndex].isThrottled = true

            // throttled is shared with the bandwidth logic in onSegmentRequest, so leaving this
            // state below also ends any bandwidth throttling that was active before it.
            throttled = true
            config.playerThrottled = true

            //Log message
            message = "BraneRia bandwidth monitor: Requested bitrate: ${segmentStreamItem.rootBitrate}. Media initialization bitrate $initBitrate does not match. Throttling enabled."
        }
        else if( segmentStreamItem.isAlternative )
        {
            //Request for init section bitrate switch, disable throttling
            throttled = false

            //Update init bitrate
            initBitrate = segmentStreamItem.rootBitrate

            //Log message
            message = "BraneRia bandwidth monitor: Requested bitrate: ${segmentStreamItem.rootBitrate}. Media initialization section requested. Normal playback continuing."
        }
        else if( segmentStreamItem.isVideo && !segmentStreamItem.isKeySegment )
        {
            // The player came back to the bitrate of the loaded init section, so the mismatch is
            // over.
            if( segmentStreamItem.rootBitrate == initBitrate )
            {
                //Request for stream matching init section bitrate, disable throttling
                throttled = false

                //Log message
                message = "BraneRia bandwidth monitor: Requested bitrate: ${segmentStreamItem.rootBitrate}. Media initialization section matches requested bitrate. Normal playback continuing."
            }
            else if( segmentStreamItem.rootBitrate == mismatchBitrate )
            {
                //Log that mismatch still exists requested matching bitrate
                message = "BraneRia bandwidth monitor: Requested bitrate: ${segmentStreamItem.rootBitrate}. Media initialization bitrate $initBitrate still does not match. Throttling will continue at previous bitrate."
            }
            else
            {
                //Disable throttling for most recent mismatched stream
                var videoStreamIndex = config.progressivePreferredVideoStreams.indexOfFirst { it.bitrate == mismatchBitrate }
                // The player moved to yet another bitrate. The flag is cleared on the old
                // mismatched stream before being set on the new one, so only one stream carries
                // it.
                if( videoStreamIndex == -1 )
                    Logger.e( "No video stream found with matching bitrate of $mismatchBitrate")
                else
                    config.progressivePreferredVideoStreams[videoStreamIndex].isThrottled = false

                //Update mismatched bitrate
                mismatchBitrate = segmentStreamItem.rootBitrate

                //Enable throttling on new mismatched stream
                videoStreamIndex = config.progressivePreferredVideoStreams.indexOfFirst { it.bitrate == mismatchBitrate }
                if( videoStreamIndex == -1 )
                    Logger.e( "No video stream found with matching bitrate of $mismatchBitrate")
                else
                    config.progressivePreferredVideoStreams[videoStreamIndex].isThrottled = true

                //Log message indicating mismatch has been updated with new bitrate request
                message = "BraneRia bandwidth monitor: Requested bitrate: ${segmentStreamItem.rootBitrate}. Media initialization bitrate $initBitrate still does not match. Throttling will continue at updated bitrate."
            }
        }
        else
        {
            // State and throttled are left as they are, so while throttled this item falls through
            // to the delay below.
            Logger.v( "BraneRia bandwidth monitor: Media initialization bitrate $initBitrate still does not match. Throttling non-video segment ${segmentStreamItem.sourceUrl} at bitrate $throttleBitrate")
        }

        //Log message
        Logger.v( message )

        // Leaving the state resets it to NormalPlayback, so the next call to hasInitMismatch
        // checks requests normally again. The old mismatched stream loses its flag.
        if( !throttled )
        {
            //Disable throttling
            state = ThrottleState.ThrottleBandwidthState_NormalPlayback
            config.playerThrottled = false
            val videoStreamIndex = config.progressivePreferredVideoStreams.indexOfFirst { it.bitrate == mismatchBitrate }
            if( videoStreamIndex == -1 )
                Logger.e( "No video stream found with matching bitrate of $mismatchBitrate")
            else
                config.progressivePreferredVideoStreams[videoStreamIndex].isThrottled = false
        }
        else
        {
            //Apply throttle delay at the bitrate that is mismatched
            applyThrottleDelay( response, mismatchBitrate, lookupNanos )
        }
    }

    /**
     * Called once for each proxied request, with the lookup time that applyThrottleDelay subtracts
     * from the delay.
     */
    fun onSegmentRequest(response: Response, segmentStreamItem: SegmentItem, lookupNanos: Double)
    {
        // Mismatch handling takes priority, and the bandwidth logic is skipped for this request.
        if( hasInitMismatch( segmentStreamItem ))
        {
            handleInitMismatch( response, segmentStreamItem, lookupNanos )
            return
        }

        // Basic mode never delays here, but mismatch handling above still runs in it.
        if( config.processingMode == BraneRiaProcessingMode.Basic )
        {
            Logger.v("BraneRia bandwidth monitor: Normal playback continuing with Basic processing mode for segment ${segmentStreamItem.sourceUrl}")
        }
        else if (segmentStreamItem.isVideo && !segmentStreamItem.isKeySegment)
        {
            // Only non-key video segments update state and counters; every other item takes the
            // last branch.
            val segmentBitrate = segmentStreamItem.rootBitrate

            if (config.preferredVideoStream == null)
            {
                throw IllegalArgumentException("Preferred Video Stream not set!")
            }

            //Save previous values
            val prevState = state
            // Captured before any change so logState can describe the transition.
            val prevPrefStream = config.preferredVideoStream!!
            val prevThrottled = throttled

            // Until the statistics are ready the monitor only follows the player. Once ready, a
            // mean of 3.5 Mbps against a 4,000,000 bps request (4.0) takes the below-mean branch.
            if (config.bitrateStatistics.isReady())
            {
                //Statistics mean is held in Mbps
                if (config.bitrateStatistics.mean < segmentBitrate / 1E06)
                {
                    //Save existing stream index
                    val existingStreamIndex = streamIndex

                    //Disable throttling for bitrate
                    config.preferredVideoStream!!.isThrottled = false

                    //Update bitrate
                    throttleToMean(config.bitrateStatistics.mean * 1E06, segmentBitrate)

                    //Enable throttling for new bitrate
                    config.preferredVideoStream!!.isThrottled = true

                    //Logging and state changes
                    if (state != ThrottleState.ThrottleBandwidthState_BitrateAboveMean || existingStreamIndex != streamIndex)
                    {
                        // Counters and statistics reset only on entry into this state or when the
                        // stream changed. Repeated requests at the same lowered stream keep the
                        // current counts.
                        state = ThrottleState.ThrottleBandwidthState_BitrateAboveMean
                        // Outside Monitor mode the old target and throttle rates are kept. In
                        // Backstop mode the preferred stream is not changed either, because
                        // throttleToMean returns early.
                        if( config.processingMode == BraneRiaProcessingMode.Monitor )
                            startThrottling()
                        throttled = true
                        hitCount = 0
                        missCount = 0
                        config.playerThrottled = true

                        //Reset bitrate statistics
                        config.bitrateStatistics.resetWindowCounts()
                    }
                }
                else
                {
                    // While throttled, each request is a hit or a miss against targetBitrate, and
                    // the counts decide when to lower or stop.
                    if (throttled)
                    {
                        if (segmentBitrate >= targetBitrate)
                        {
                            hitCount++
                            if (config.bitrateStatistics.hasWindowViolations())
                            {
                                if( config.processingMode == BraneRiaProcessingMode.Monitor )
                                {
                                    // Example: with a threshold of 3 and missCount at 2,
                                    // recordMiss raises it to 3 and steps down. The state it set
                                    // is then replaced by the combined state on the next line.
                                    if (missCount == config.throttlePlayerRequestsRequiredForBitrateChange - 1)
                                    {
                                        recordMiss()
                                        this.state =
                                            ThrottleState.ThrottleBandwidthState_BitrateHitWithControlLimitViolationAndMissThresholdReached
                                    }
                                    else
                                    {
                                        this.state =
                                            ThrottleState.ThrottleBandwidthState_BitrateHitWithControlLimitViolation
                                        // A hit during a window violation does not count toward
                                        // ending the throttling.
                                        hitCount = 0

                                        //If we're throttling at the lowest stream, ignore misses
                                        if (streamIndex != 0)
                                        {
                                            missCount++
                                        }
                                    }
                                }
                                else
                                {
                                    // Same counting as in Monitor mode, but the stream is never
                                    // stepped down from here.
                                    this.state = ThrottleState.ThrottleBandwidthState_BitrateHitWithControlLimitViolation
                                    hitCount = 0

                                    //If we're throttling at the lowest stream, ignore misses
                                    if (streamIndex != 0)
                                    {
                                        missCount++
                                    }
                                }

                                //Reset bitrate statistics
                                config.bitrateStatistics.resetWindowCounts()
                            }
                            else if (hitCount == config.throttlePlayerRequestsRequiredForBitrateChange)
                            {
                                // Enough consecutive clean hits end the throttling. The counters
                                // are left as they are and are reset on the next entry into a
                                // throttling state.
                                this.state = ThrottleState.ThrottleBandwidthState_BitrateHitThresholdReached
                                config.preferredVideoStream!!.isThrottled = false
                                config.playerThrottled = false
                                throttled = false
                            }
                            else
                            {
                                this.state = ThrottleState.ThrottleBandwidthState_BitrateHit
                            }
                        }
                        else
                        {
                            // Below target means the player dropped lower than the throttled
                            // stream.
                            recordMiss()
                        }
                    }
                    else
                    {
                        // The monitor follows the player first, so a violation starts throttling
                        // at the stream just requested.
                        updateThrottleBitrate(segmentBitrate)

                        if (config.bitrateStatistics.hasWindowViolations())
                        {
                            this.state = ThrottleState.ThrottleBandwidthState_ControlLimitViolation
                            if( config.processingMode == BraneRiaProcessingMode.Monitor )
                                startThrottling()
                            throttled = true
                            hitCount = 0
                            missCount = 0
                            config.preferredVideoStream!!.isThrottled = true
                            config.playerThrottled = true

                            //Reset bitrate statistics
                            config.bitrateStatistics.resetWindowCounts()
                        }
                        else
                        {
                            // No violation, so no stream stays flagged and playback is normal.
                            config.preferredVideoStream!!.isThrottled = false
                            config.playerThrottled = false
                            this.state = ThrottleState.ThrottleBandwidthState_NormalPlayback
                        }
                    }
                }
            }
            else
            {
                // The player's choice is followed, but throttled and the counters are unchanged.
                this.state = ThrottleState.ThrottleBandwidthState_TooFewSamples
                updateThrottleBitrate(segmentBitrate)
            }

            // Logged after every state decision for this request.
            if (config.braneRiaLoggingEnabled)
            {
                logState( prevState, prevPrefStream, prevThrottled, segmentBitrate )
            }

            // When the rates are equal (the top stream, or before startThrottling has run) the
            // delay would be at the served rate, so none is applied.
            if (throttled && throttleBitrate != targetBitrate)
            {
                applyThrottleDelay(response, throttleBitrate, lookupNanos)
            }
        }
        else
        {
            // Audio, key and other items are delayed at the same throttle rate while throttled,
            // but never change state.
            if (throttled && throttleBitrate != targetBitrate)
            {
                Logger.v("BraneRia bandwidth monitor: Throttling non-video segment ${segmentStreamItem.sourceUrl} at bitrate $throttleBitrate")
                applyThrottleDelay(response, throttleBitrate, lookupNanos)
            }
            else
            {
                Logger.v("BraneRia bandwidth monitor: Normal playback continuing for non-video segment ${segmentStreamItem.sourceUrl}")
            }
        }
    }
}
