// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.data.events.errorcategories

/** The category of an error event. */
abstract class BraneRiaErrorCategory {

    enum class BraneRiaErrorCode {
        PARAMETER_ERROR,
        WEB_SERVER_STARTUP_FAILURE,
        NOT_AUTHENTICATED,
        SEGMENT_CREATION_FAILURE,
        MANIFEST_PARSING_FAILURE,
        SUB_MANIFEST_PARSING_FAILURE,
        NETWORK_ERROR,
        PLAYBACK_FAILURE
    }

    /** An error with its source location, code and message. */
    data class DefaultError(
        val fileName: String?,
        val lineNumber: Int?,
        val code: BraneRiaErrorCode,
        val message: String
    ) : BraneRiaErrorCategory()
}
