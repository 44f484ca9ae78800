// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.utility

import android.util.Log
import com.briridor.common.Common

/**
 * Logging through android.util.Log. The message is formatted with String.format only when
 * arguments are given; a throwable's stack trace is appended. Verbose and debug messages are
 * written only when Common.SDK_LOGCONFIG_DEBUG_BUILD is set.
 */
class Logger private constructor() {
    companion object Forest {
        private const val TAG = "BraneRia"

        @JvmStatic fun v(message: String?, vararg args: Any?) = debugLog(Log.VERBOSE, null, message, args)
        @JvmStatic fun d(message: String?, vararg args: Any?) = debugLog(Log.DEBUG, null, message, args)
        @JvmStatic fun i(message: String?, vararg args: Any?) = log(Log.INFO, null, message, args)
        @JvmStatic fun w(message: String?, vararg args: Any?) = log(Log.WARN, null, message, args)
        @JvmStatic fun e(message: String?, vararg args: Any?) = log(Log.ERROR, null, message, args)
        @JvmStatic fun e(t: Throwable?, message: String?, vararg args: Any?) = log(Log.ERROR, t, message, args)

        private fun debugLog(priority: Int, t: Throwable?, message: String?, args: Array<out Any?>) {
            if (Common.SDK_LOGCONFIG_DEBUG_BUILD) log(priority, t, message, args)
        }

        private fun log(priority: Int, t: Throwable?, message: String?, args: Array<out Any?>) {
            var text = if (message == null || args.isEmpty()) message ?: "" else String.format(message, *args)
            if (t != null) text += "\n" + Log.getStackTraceString(t)
            Log.println(priority, TAG, text)
        }
    }
}
