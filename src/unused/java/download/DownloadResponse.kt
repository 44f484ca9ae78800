/*
 * Bundles a response, its body source and its expected size in bytes.
 */
package download

import okhttp3.Response
import okio.BufferedSource

internal data class DownloadResponse(val response: Response, val source: BufferedSource, val expectedSize: Long)
