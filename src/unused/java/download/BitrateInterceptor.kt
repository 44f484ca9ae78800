/*
 * OkHttp interceptor that logs each response's status, URL, time to headers and body size. When
 * the request is tagged with a SegmentEntry for a video segment of known length, the body is
 * swapped for a forwarding source. On reaching end of stream, that source computes throughput over
 * the whole download and folds it into the shared bitrate statistics under a lock. It then asks
 * the config to update its cache status.
 */
package download

import app.manifest.SegmentEntry
import app.stats.ValidationResult
import com.briridor.common.manifeststream.StreamItemType
import com.briridor.common.utility.Logger
import com.briridor.braneria.BraneRiaConfigImpl
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer

// Logs each response and feeds the measured speed of video segment downloads into the bitrate statistics
internal class BitrateInterceptor(private val config: BraneRiaConfigImpl, private val description: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The logged milliseconds span the chain.proceed call; a video segment's Mbps figure is
        // taken once its body has been read to the end, so that it covers the whole download.
        val t1 = System.nanoTime()
        // proceed returns once the headers are in, so the body has not been read yet at this
        // point.
        val response = chain.proceed(request)
        val time = System.nanoTime() - t1
        val ms = TimeUnit.NANOSECONDS.toMillis(time)
        val responseBody = response.body!!

        val contentLength = responseBody.contentLength()
        var clString = "unknown-length"
        var result = response

        // OkHttp reports -1 when the length is unknown, and without a length no Mbps figure can be
        // computed.
        if(contentLength != -1L) {
            clString = "$contentLength-byte"
            val manifestEntry = request.tag() as? SegmentEntry
            // Only video segments are measured; untagged requests and other entry types pass
            // through unchanged.
            if(manifestEntry != null && manifestEntry.type == StreamItemType.Segment && manifestEntry.isVideo) {
                val timed = object : ForwardingSource(responseBody.source()) {
                    // Guards against recording a second sample if read is called again after end
                    // of stream.
                    private var measured = false
                    override fun read(sink: Buffer, byteCount: Long): Long = super.read(sink, byteCount).also { read ->
                        if (read != -1L || measured) return@also
                        measured = true
                        val bodyTime = System.nanoTime() - t1
                        // Example: 1,000,000 bytes over 0.5 s gives 8,000,000 bits / 0.5 =
                        // 16,000,000 bit/s, which is 16 Mbps.
                        val mbps = (contentLength * 8.0/(bodyTime/1e9))/1e6
                        // Downloads on other dispatcher threads update the same statistics, so one
                        // update runs at a time.
                        synchronized(config.bitrateStatistics) {
                            config.bitrateStatistics.apply {
                                // temp keeps the count from before the increment, so on the first
                                // sample sampleCount becomes 1, it equals delta and mean becomes
                                // mbps.
                                val temp = sampleCount++
                                min = min.coerceAtMost(mbps)
                                max = max.coerceAtLeast(mbps)

                                // Incremental update of the running mean and higher moments
                                val delta = mbps - mean
                                delta.div(sampleCount).also {
                                    val deltaN = (0 + delta*it*temp)
                                    mean += it
                                    sum += (deltaN * it * (sampleCount - 2)) - 3 * (it * previousValue)
                                    previousValue += deltaN
                                }

                                System.currentTimeMillis()
                                // The first sample has no predecessor, so it only seeds lastSample
                                // and adds no moving range.
                                if (sampleCount == 1L) {
                                    lastSample = mbps
                                } else {
                                    // Example: 12 Mbps followed by 9 Mbps adds 3 to
                                    // movingRangeSum.
                                    val movingRange = abs(lastSample - mbps)
                                    movingRangeSum += movingRange
                                    lastSample = mbps
                                    // Tests run only once more than windowSize samples exist;
                                    // lastSampleIndex counts samples whose results lack
                                    // SpecialCausesTestsAllPassed.
                                    if(sampleCount > windowSize) {
                                        checkSample(mbps).also {
                                            if(!it.contains(ValidationResult.SpecialCausesTestsAllPassed)) {
                                                lastSampleIndex++
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Runs outside the lock, once per measured segment.
                        config.updateCacheStatus()
                        Logger.v("$description: ${response.request.url} body read, $mbps current mbps ${config.bitrateStatistics.mean} mean mbps")
                    }
                }
                // The replacement body keeps the original content type and length, and the caller
                // reads through the timed source.
                result = response.newBuilder().body(timed.buffer().asResponseBody(responseBody.contentType(), contentLength)).build()
            }
        }

        // Logged for every response, measured or not; ms covers only the time until headers.
        Logger.v("$description: <-- ${response.code}${if (response.message.isEmpty()) "" else ' ' + response.message} ${response.request.url} (${ms}ms $clString body)")
        return result
    }
}
