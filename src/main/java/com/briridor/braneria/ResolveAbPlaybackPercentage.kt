/*
 * Resolves the A/B playback percentage into the caller's DoubleRef. A registry override is used
 * when it parses as a number; otherwise the server setting is used.
 */
package com.briridor.braneria

import android.content.Context
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.Logger
import kotlin.jvm.internal.Ref

@Suppress("RedundantSuspendModifier")
private suspend fun resolveAbPlaybackPercentage(context: Context, ret: Ref.DoubleRef) {
        // A null registry value becomes empty, so the check below treats it as a missing override.
        val aBPlaybackPercentageStr = ISettingsRepository.getInstance(context).getRegistryValue("a_b_playback_percentage_override") ?: ""
        // If the registry value is missing or contains -1, use the server controlled value.
        if (aBPlaybackPercentageStr.isEmpty() || aBPlaybackPercentageStr == "-1") {
            ret.element = ISettingsRepository.getInstance(context).serverSettings.getABPlaybackPercentage()
        } else {
            // For example, "0.25" gives 0.25, while "abc" throws, is logged and falls back to the
            // server value.
            try {
                ret.element = aBPlaybackPercentageStr.toDouble()
            } catch (e: NumberFormatException) {
                Logger.Forest.d("Failed to parse A/B Playback Percentage ($aBPlaybackPercentageStr): ${e.message}")
                ret.element = ISettingsRepository.getInstance(context).serverSettings.getABPlaybackPercentage()
            }
        }
}
