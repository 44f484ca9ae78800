package download

import com.briridor.common.utility.Logger
import java.io.IOException
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

//
// This class wraps an OkHttpClient for use by the rest of the SDK
//
internal class DownloadClient(
        maxRequests: Int,
        threadCount: Int,
        bitrateInterceptor: BitrateInterceptor? = null
) {
    /**
     * Coroutine work runs on threadCount dedicated threads.
     */
    val dispatcher = Executors.newFixedThreadPool(threadCount).asCoroutineDispatcher()
    val client: OkHttpClient

    init {
        val builder = OkHttpClient.Builder()
        // Without an interceptor, downloads are neither timed nor logged.
        bitrateInterceptor?.let {
            builder.addInterceptor(it)
        }
        client = builder.build()

        // Sets the maximum number of requests to execute concurrently.
        // Above this requests queue in memory, waiting for the running calls to complete.
        client.dispatcher.maxRequests = maxRequests
    }

    /**
     * Gets the expected size of the content at [url] from the Content-Length header
     * of a ranged GET request.
     */
    fun fetchContentLength(url: String): Long {
        val request = Request.Builder()
                .url(url)
                // Request only a byte range instead of the whole content
                .addHeader("Range", "bytes=1-100000")
                .build()
        // use closes the response, and so its body, on every return path.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Logger.e("GET request failed with HTTP error code ${response.code}, URL: $url")
                return 0L
            }
            return parseContentLength(response)
        }
    }

    /**
     * A non-2xx response or a missing header returns 0. A zero or negative value is logged and
     * returned as is. A non-numeric header throws IOException.
     */
    fun parseContentLength(response: Response): Long {
        try {
            if (!response.isSuccessful) {
                Logger.e("HEAD request failed with HTTP error code ${response.code}, URL: ${response.request.url}")
                return 0L
            }
            val header = response.header("Content-Length")
            if (header == null) {
                Logger.e("Missing Content-Length property in Response: ${response.headers}, URL: ${response.request.url}")
                return 0L
            }
            val contentSize = header.toLong()
            if (contentSize <= 0L) {
                Logger.e("Expected size from Content-Length request was invalid. Response: ${response.headers},  URL: ${response.request.url}")
                return contentSize
            }
            return contentSize
        }
        catch (e:NumberFormatException) {
            throw IOException("Invalid Content-Length found. Response: ${response.headers},  URL: ${response.request.url}", e)
        }
    }
}
