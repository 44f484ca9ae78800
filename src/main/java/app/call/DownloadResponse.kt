/*
 * Carries a fetched response, its body's source and the size taken from Content-Length.
 */
package app.call

import okhttp3.Response
import okio.BufferedSource

data class DownloadResponse(val response: Response, val source: BufferedSource, val expectedSize: Long)
