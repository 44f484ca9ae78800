/*
 * Suspends until a call enqueued on the client's OkHttpClient completes, cancelling the call if
 * the coroutine is cancelled. It then returns the response with its body source and expected size.
 */
package download

import android.net.TrafficStats
import java.io.IOException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Request
import okhttp3.Response

@Suppress("BlockingMethodInNonBlockingContext")
internal suspend fun DownloadClient.executeCall(request: Request): DownloadResponse {
    // Tag this thread's socket traffic for network statistics
    TrafficStats.setThreadStatsTag(77777)
    val call = client.newCall(request)
    val response = suspendCancellableCoroutine<Response> {continuation ->
        continuation.invokeOnCancellation(CancelCall(call))
        call.enqueue(ResponseCallback(continuation))
    }
    // The response is closed before throwing; 404 becomes an IOException, any other failure an
    // IllegalStateException.
    if (!response.isSuccessful) {
       response.close()
       if(response.code == 404) {
           throw IOException("Unexpected HTTP response code: ${response.code} requesting ${request.url}")
       }
        throw IllegalStateException("Unexpected HTTP response code: ${response.code} requesting ${request.url}")
    }

    val source = response.body?.source() ?: throw IllegalArgumentException("Body is null")

    // A non-numeric Content-Length yields -1 rather than failing the download.
    val expectedSize = try {
        parseContentLength(response)
    } catch (e:IOException)
    {
        return DownloadResponse(response, source, -1)
    }

    return DownloadResponse(response, source, expectedSize)
}
