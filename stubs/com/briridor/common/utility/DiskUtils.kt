// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.utility

import java.io.File

object DiskUtils {
    /** Outcome of preparing the SDK's root directory. */
    enum class InitResult {
        SUCCESS,
        FILE_SYSTEM_UNAVAILABLE,
        ROOT_DIRECTORY_UNAVAILABLE,
        ROOT_CREATION_FAILED
    }

    /** Creates [dir] with its parents; true when it exists as a directory afterwards. */
    fun mkdirs(dir: File): Boolean = dir.mkdirs() || dir.isDirectory
}
