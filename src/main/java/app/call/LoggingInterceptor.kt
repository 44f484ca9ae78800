/*
 * Logs each response's status, URL, time until headers arrive and body size. For video segment
 * requests with a known body length, it also measures download throughput. It does this by
 * wrapping the body so that the first read reaching the full length or end of stream records a
 * megabit-per-second sample in the shared config's bitrate statistics and refreshes its cache
 * status. The wrapped body only measures when the caller actually reads it.
 */
package app.call

import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.utility.Logger
import com.briridor.braneria.BraneRiaConfigImpl
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import braneria.manifest.SegmentItem
import java.util.concurrent.TimeUnit

class LoggingInterceptor(val config: BraneRiaConfigImpl, val description: String): Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // The logged span ends when proceed returns; a video segment's rate is taken once its body
        // has been read (all contentLength bytes, or end of stream), so that it covers the whole
        // download.
        val t1 = System.nanoTime()
        val response = chain.proceed(request)

        val t2 = System.nanoTime()
        val diff = t2 - t1
        val diffMilli = TimeUnit.NANOSECONDS.toMillis(diff)

        val responseBody = response.body!!
        val contentLength = responseBody.contentLength()
        val bytesBody = if (contentLength != -1L) "$contentLength-byte" else "unknown-length"
        var result = response
        // contentLength is -1 when the length is unknown, so no rate can be derived.
        if (contentLength != -1L) {
            // Computed once here so the read callback can reuse it for every segment measured
            // through this body.
            val bits = contentLength * 8.0
            // Only requests tagged with a SegmentItem can be measured; untagged or differently
            // tagged requests get a null here and pass through unwrapped.
            val segmentItem = request.tag() as? SegmentItem
            if( segmentItem != null && segmentItem.type == StreamItemType.Segment && segmentItem.isVideo) {
                val timed = object : ForwardingSource(responseBody.source()) {
                    // measured guarantees a single sample per body even if reads continue after
                    // the length is reached or end of stream is seen again.
                    private var measured = false
                    private var bytesRead = 0L
                    override fun read(sink: Buffer, byteCount: Long): Long = super.read(sink, byteCount).also {
                        if (it > 0L) bytesRead += it
                        if ((it == -1L || bytesRead >= contentLength) && !measured) {
                            measured = true
                            // Elapsed time runs from before proceed, so it includes request and
                            // header latency. For example, 2,000,000 bytes is 16,000,000 bits;
                            // read in 2 s, that gives 8 mbps.
                            val sec = (System.nanoTime() - t1) / 1_000_000_000.0
                            val mbps = bits / sec / 1_000_000;
                            config.bitrateStatistics.addSample(mbps)
                            config.updateCacheStatus()
                            Logger.Forest.v("$description: ${response.request.url} body read, $mbps current mbps ${config.bitrateStatistics.mean} mean mbps")
                        }
                    }
                }
                // The replacement body keeps the original content type and length, so downstream
                // code sees the same metadata while reads flow through the timing source.
                result = response.newBuilder().body(timed.buffer().asResponseBody(responseBody.contentType(), contentLength)).build()
            }
        }

        // Uses the unwrapped response only for its code, message and URL, which the rebuilt one
        // shares.
        Logger.Forest.v("$description: <-- ${response.code}${if (response.message.isEmpty()) "" else ' ' + response.message} ${response.request.url} ($diffMilli" + "ms $bytesBody body)")

        return result
    }



}
