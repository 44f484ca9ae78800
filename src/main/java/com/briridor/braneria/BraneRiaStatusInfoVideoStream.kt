/*
 * Holds one video stream's progress counts alongside its bitrate, codecs and resolution, plus
 * targeted and throttled flags. Equality compares every field.
 */
package com.briridor.braneria

data class BraneRiaStatusInfoVideoStream(val itemCount: Int,
                                           val requestedCount: Int,
                                           val downloadCount: Int,
                                           val bitrate: Long,
                                           val codecs: String,
                                           val resolution: String,
                                           val targeted: Boolean,
                                           val currentlyThrottled: Boolean)
