/*
 * Carries a parse outcome as a success flag and an error message.
 */
package app.hls.playlist

data class ParserResult(val success: Boolean, val errorMessage: String)
