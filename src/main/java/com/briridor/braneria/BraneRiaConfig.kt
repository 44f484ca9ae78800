package com.briridor.braneria

import android.content.Context

/**
 * Abstraction allowing for Play Assure plugin configuration.
 */
interface BraneRiaConfig {

    /**
     * Always present on a built config, because build throws IllegalArgumentException when the
     * builder's observer is still null.
     */
    val braneRiaObserver: BraneRiaStatus
    /**
     * The builder keeps this nullable and hands it to the implementation unchanged when
     * processingMode was never called.
     */
    val processingMode: BraneRiaProcessingMode
    /**
     * A builder that never sets this passes -1.
     */
    val targetBitrate: Long
    /**
     * The builder has no field or setter for this value, so it is never taken from builder input.
     */
    val mode: String
    val lookAheadSegmentCount: Int
    val minimumStartingIndex: Int
    /**
     * The builder leaves this, lookAheadBackupVideoLevel and playerBackupVideoLevel null unless
     * set, yet the interface exposes them as non-null Int.
     */
    val lookAheadMaximumVideoSegmentDownloadCount: Int
    val lookAheadBackupVideoLevel: Int
    val playerBackupVideoLevel: Int
    val lookAheadBehindPlayer: Boolean
    /**
     * A builder that never sets this passes -1.0, which is below any real speed.
     */
    val requiredCacheMbps: Double
    val minimumActiveRequestThreshold: Int
    val minimumWebServerIdleThreshold: Int
    val headroom: Int
    val cacheHigherPlayerRequests: Boolean

    /**
     * Data class providing a builder to configure the Play Assure plugin before enabling it.
     */
    data class Builder @JvmOverloads constructor(
        val context: Context,
        var braneRiaObserver: BraneRiaStatus? = null,
        var processingMode: BraneRiaProcessingMode? = null,
        var targetBitrate: Long = -1L,
        var lookAheadSegmentCount: Int = 5000,
        var minimumStartingIndex: Int = 10,
        var lookAheadMaximumVideoSegmentDownloadCount: Int? = null,
        var lookAheadBackupVideoLevel: Int? = null,
        var playerBackupVideoLevel: Int? = null,
        var lookAheadBehindPlayer: Boolean = false,
        var requiredCacheMbps: Double = -1.0,
        var minimumActiveRequestThreshold: Int = 2,
        var minimumWebServerIdleThreshold: Int = 1,
        var headroom: Int = 1024,
        var cacheHigherPlayerRequests: Boolean = false
    ) {
        /**
         * Sets the observer that receives Play Assure status updates. An observer is required by [build].
         */
        fun braneRiaObserver(observer: BraneRiaStatus) = apply {
            // Each setter uses apply and returns this same builder, so calls chain. Constructor
            // arguments and setters write the same vars, so the last write before build wins.
            braneRiaObserver = observer
        }

        /**
         * Specifies the processing mode for the Play Assure system.
         */
        fun processingMode(processingMode: BraneRiaProcessingMode) = apply {
            this.processingMode = processingMode
        }

        /**
         * Sets the target bitrate. Defaults to -1.
         */
        fun targetBitrate(bitrate: Long) = apply {
            // No range check is made here or in build, so negative or zero values reach the config
            // as given.
            targetBitrate = bitrate
        }

        /**
         * Sets the look-ahead segment count. Defaults to 5000.
         */
        fun lookAheadSegmentCount(segmentCount: Int) = apply {
            lookAheadSegmentCount = segmentCount
        }

        /**
         * Sets the minimum starting index. Defaults to 10.
         */
        fun minimumStartingIndex(index: Int) = apply {
            minimumStartingIndex = index
        }

        /**
         * Sets the maximum number of video segments downloaded during look-ahead. Optional.
         */
        fun lookAheadMaximumVideoSegmentDownloadCount(segmentDownloadCount: Int) = apply {
            lookAheadMaximumVideoSegmentDownloadCount = segmentDownloadCount
        }

        /**
         * Sets the backup video level used during look-ahead. Optional.
         */
        fun lookAheadBackupVideoLevel(level: Int) = apply {
            lookAheadBackupVideoLevel = level
        }

        /**
         * Sets the backup video level used for the player. Optional.
         */
        fun playerBackupVideoLevel(level: Int) = apply {
            playerBackupVideoLevel = level
        }

        /**
         * Sets whether look-ahead starts behind the player. Defaults to false.
         */
        fun lookAheadBehindPlayer(lookAhead: Boolean) = apply {
            lookAheadBehindPlayer = lookAhead
        }

        /**
         * Sets the required cache speed in Mbps. Defaults to -1.0.
         */
        fun requiredCacheMbps(bitrate: Double) = apply {
            requiredCacheMbps = bitrate
        }

        /**
         * Sets the minimum active request threshold. Defaults to 2.
         */
        fun minimumActiveRequestThreshold(threshold: Int) = apply {
            minimumActiveRequestThreshold = threshold
        }

        /**
         * Sets the minimum web server idle threshold. Defaults to 1.
         */
        fun minimumWebServerIdleThreshold(threshold: Int) = apply {
            minimumWebServerIdleThreshold = threshold
        }

        /**
         * Sets the headroom. Defaults to 1024.
         */
        fun headroom(headroom: Int) = apply {
            // Like the other setters, this overwrites the constructor default of 1024 with no
            // validation.
            this.headroom = headroom
        }

        /**
         * Sets whether higher quality player requests are cached. Defaults to false.
         */
        fun cacheHigherPlayerRequests(cacheHigherPlayerRequests: Boolean) = apply {
            // Only the flag is stored here; the builder does not act on it.
            this.cacheHigherPlayerRequests = cacheHigherPlayerRequests
        }

        /**
         * Build method for the [Builder] - Returns an instance of [BraneRiaConfig].
         * Throws [IllegalArgumentException] if no observer has been set.
         */
        fun build(): BraneRiaConfig = BraneRiaConfigImpl(
            braneRiaObserver ?: throw IllegalArgumentException("Observer is required"),
            processingMode,
            targetBitrate,
            lookAheadSegmentCount,
            minimumStartingIndex,
            lookAheadMaximumVideoSegmentDownloadCount,
            lookAheadBackupVideoLevel,
            playerBackupVideoLevel,
            lookAheadBehindPlayer,
            requiredCacheMbps,
            minimumActiveRequestThreshold,
            minimumWebServerIdleThreshold,
            headroom,
            cacheHigherPlayerRequests
        )
    }
}
