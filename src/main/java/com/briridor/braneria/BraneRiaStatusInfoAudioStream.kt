/*
 * Holds an audio stream's language along with its item and download counts.
 */
package com.briridor.braneria

data class BraneRiaStatusInfoAudioStream(
    val itemCount: Int,
    val downloadCount: Int,
    val language: String
)
