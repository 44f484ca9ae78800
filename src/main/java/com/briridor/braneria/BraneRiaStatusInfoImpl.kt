/*
 * Reports download status from a BraneRiaConfigImpl. Stream lists sit in internal mutable lists
 * that code in the same module fills. Rate, completion and time remaining are read from the config
 * on every access.
 */
package com.briridor.braneria

internal class BraneRiaStatusInfoImpl constructor(val config: BraneRiaConfigImpl) : BraneRiaStatusInfo {
    /**
     * The public videoStreams view returns this same list rather than a copy, so later additions
     * show through to callers.
     */
    internal val iVideoStreams: MutableList<BraneRiaStatusInfoVideoStream> = mutableListOf()

    val uniqueVideoStreamCount: Int
        get() = 0

    val videoSegmentCount: Int
        get() = 0

    fun bitrateForVideoStream(videoIndex: Int):Long {
        return 0L;
    }

    fun statusForVideoStreamSegment(videoIndex: Int, segmentIndex: Int):Int {
        return 0;
    }

    internal val iAudioStreams: MutableList<BraneRiaStatusInfoAudioStream> = mutableListOf()
    internal val iSubTitles: MutableList<BraneRiaStatusInfoSubtitleStream> = mutableListOf()
    internal var iCurrentMbps: Double = 0.0
    internal var iComplete: Boolean = false

    override val videoStreams: List<BraneRiaStatusInfoVideoStream> get() {
        return iVideoStreams
    }

    override val audioStreams: List<BraneRiaStatusInfoAudioStream> get() {
        return iAudioStreams
    }

    override val subTitles: List<BraneRiaStatusInfoSubtitleStream> get() {
        return iSubTitles
    }

    override val currentMbps: Double
        get() {
            return config.bitrateStatistics.previousValue
        }

    override val complete: Boolean
        get() {
            return config.complete
        }

    /**
     * The config computes this anew on each read, and nothing is cached here.
     */
    override val estimatedTimeRemaining: Double
        get() {
            return config.estimateTimeRemaining()
        }

    private fun sortByCodecAndBitrate() {

    }
}
