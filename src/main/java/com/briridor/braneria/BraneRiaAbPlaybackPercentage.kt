/*
 * Returns the A/B playback percentage, using the registry override when it is present and numeric,
 * and otherwise the server setting.
 */
package com.briridor.braneria

import android.content.Context
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.Logger

internal suspend fun abPlaybackPercentage(context: Context) : Double {
    val value =
        ISettingsRepository.getInstance(context).getRegistryValue("a_b_playback_percentage_override")
            ?: ""
    var ret = 0.0
    // A missing key becomes an empty string, so a missing key and the value "-1" both defer to the
    // server. For example, "25.5" yields 25.5.
    ret = if(value.isEmpty() || value.equals("-1")) {
        ISettingsRepository.getInstance(context).getServerSettings().abPlaybackPercentage
    } else {
        try {
            value.toDouble()
        } catch (e: NumberFormatException) {
            Logger.Forest.d("Failed to parse A/B Playback Percentage (${value}): " +e.message)
            ISettingsRepository.getInstance(context).getServerSettings().abPlaybackPercentage
        }
    }
    return ret

}
