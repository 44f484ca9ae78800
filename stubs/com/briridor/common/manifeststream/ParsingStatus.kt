// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.manifeststream

enum class ParsingStatus {
    InProcess,
    Success,
    Failure
}
