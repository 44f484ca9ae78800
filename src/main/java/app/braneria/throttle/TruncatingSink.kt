/*
 * Keeps the first bytes written, up to the limit set at construction, in buffer and skips the rest
 * from the source, while written counts both; flush and close do nothing.
 */
package app.braneria.throttle

import kotlin.math.min
import okio.Buffer
import okio.Sink
import okio.Timeout

class TruncatingSink(private var remaining: Long) : Sink {
    val buffer = Buffer()
    var written = 0L

    override fun write(source: Buffer, byteCount: Long) {
        // For example, with 3 left and 5 written, 3 bytes are kept, 2 are skipped, and written
        // grows by 5.
        val amountToReadFromSource = min(remaining, byteCount)
        if (amountToReadFromSource > 0) source.read(buffer, amountToReadFromSource)

        val amountToDiscard = byteCount - amountToReadFromSource
        if (amountToDiscard > 0L) source.skip(amountToDiscard)

        remaining -= amountToReadFromSource
        written += byteCount
    }

    override fun flush() {
    }

    override fun timeout(): Timeout {
        return Timeout.NONE
    }

    override fun close() {
    }
}
