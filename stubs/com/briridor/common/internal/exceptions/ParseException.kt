// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.internal.exceptions

/** A manifest that cannot be parsed. Deliberately not an IOException or IllegalStateException. */
class ParseException(message: String) : Exception(message)
