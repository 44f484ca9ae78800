/*
 * Downloads media over HTTP on its own fixed thread pool through one OkHttpClient, optionally
 * wrapped by a LoggingInterceptor. execute switches to that pool, tags the thread's traffic and
 * awaits the call asynchronously. It returns the open body source with the parsed length, so the
 * caller owns the response and must close it. fetchContentLength instead blocks the calling thread
 * on a range request. close should be called once no more requests will be made.
 */
package app.call

import android.net.TrafficStats
import app.call.CallAwaiter.Companion.awaitCall
import com.briridor.common.utility.Logger
import com.briridor.braneria.BraneRiaManager
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.Executors

class SegmentBuffer(maxRequests: Int, threadPoolSize: Int, interceptor: LoggingInterceptor? = null) {
    /**
     * Every execute call runs its setup on one of these threadPoolSize threads.
     */
    private val dispatcher: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(threadPoolSize).asCoroutineDispatcher()

    /** Shuts the thread pool down once its owner is done with this buffer. */
    fun close() = dispatcher.close()

    /**
     * Assigned in the init block at the end of the class, which runs after this declaration.
     */
    private val client: OkHttpClient

    /**
     * Blocking: returns the Content-Length of a ranged GET, or 0 on an unsuccessful status or
     * missing header.
     */
    fun fetchContentLength(url: String): Long {
        val request: Request = Request.Builder().url(url)
            .addHeader("Range", "bytes=1-${100_000}")
            .build()
        val response: Response = client.newCall(request).execute()
        var contentLength = 0L
        // use releases the response and its connection on every path.
        response.use {
            if (response.isSuccessful) {
                contentLength = parseContentLength(response)
            } else {
                Logger.Forest.e("GET request failed with HTTP error code ${response.code}, URL: $url")
            }
        }
        return contentLength
    }

    /**
     * The returned response stays open; whoever receives it must read and close it.
     */
    suspend fun execute(request: Request): DownloadResponse? {
        return executeWithContentLength(request)
    }

    private suspend fun executeWithContentLength(request: Request): DownloadResponse? {
        return withContext(dispatcher) {
            // Tags socket traffic from this thread for network statistics
            TrafficStats.setThreadStatsTag(BraneRiaManager.BRANERIA_TRAFFIC_STATS_TAG)
            val response = client.newCall(request).awaitCall()
            // A failing response is closed before throwing, so its connection is not leaked.
            if (!response.isSuccessful) {
                response.close()
                // 404 surfaces as an IOException, while every other failing status becomes an
                // IllegalStateException, letting callers tell them apart.
                if (response.code == 404) {
                    throw IOException("Unexpected HTTP response code: " + response.code + " requesting " + request.url)
                }
                throw IllegalStateException("Unexpected HTTP response code: " + response.code + " requesting " + request.url)
            }
            val source = response.body?.source() ?: throw IllegalArgumentException("Body is null")
            // -1 only when the header is not a number; a missing header yields 0.
            val expectedSize = response.getContentLengthSafely()
            DownloadResponse(response, source, expectedSize)
        }
    }
    /**
     * Turns parseContentLength's IOException into -1 so a bad header does not fail an otherwise
     * successful download.
     */
    private fun Response.getContentLengthSafely(): Long {
        return try {
            parseContentLength(this)
        } catch (e: IOException) {
            -1
        }
    }
    /**
     * Returns the Content-Length header value. It returns 0 when the header is missing or the
     * status is unsuccessful, and logs values of 0 or below without rejecting them. A non-numeric
     * header is rethrown as an IOException carrying the NumberFormatException.
     */
    @Throws(IOException::class)
    private fun parseContentLength(response: Response): Long {
        try {
            var contentLength = 0L
            if (response.isSuccessful) {
                val contentLengthHeader = response.header("Content-Length")
                if (contentLengthHeader != null) {
                    contentLength = contentLengthHeader.toLong()
                    if (contentLength <= 0) {
                        Logger.Forest.e(
                            "Expected size from Content-Length request was invalid. Response: " + response.headers + ",  URL: " + response.request.url
                        )
                    }
                } else {
                    Logger.Forest.e(
                        "Missing Content-Length property in Response: " + response.headers + ", URL: " + response.request.url
                    )
                }
            } else {
                Logger.Forest.e(
                    "HEAD request failed with HTTP error code " + response.code + ", URL: " + response.request.url
                )
            }
            return contentLength
        } catch (e: NumberFormatException) {
            throw IOException(
                "Invalid Content-Length found. Response: " + response.headers + ",  URL: " + response.request.url,
                e
            )
        }
    }


    init {
        val clientBuilder =  OkHttpClient.Builder()
        interceptor?.let {
            clientBuilder.addInterceptor(it)
        }
        client = clientBuilder.build()
        // maxRequests limits concurrent enqueued calls, which is how awaitCall runs them, so it
        // throttles execute but not the synchronous call in fetchContentLength.
        client.dispatcher.maxRequests = maxRequests
    }
}
