package app.call

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Origin

/** The HTTP client's probe hands its connection back for the next call. */
@RunWith(RobolectricTestRunner::class)
class SegmentBufferTest {
    @Test
    fun probeReleasesItsConnection() {
        val origin = Origin(emptyMap())
        val buffer = SegmentBuffer(1, 1)
        repeat(2) { assertTrue(buffer.fetchContentLength(origin.url("/a.ts")) > 0) }
        // Both went over the first connection.
        assertEquals(listOf(0, 1), (1..2).map { origin.server.takeRequest().sequenceNumber })
        buffer.close()
        origin.close()
    }
}
