// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common

/** Process-wide switches of the common library. */
object Common {
    /** When true, Logger also writes verbose and debug messages. */
    @JvmField
    @Volatile
    var SDK_LOGCONFIG_DEBUG_BUILD: Boolean = false
}
