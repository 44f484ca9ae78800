/*
 * Checks ZoneRulesChart's running statistics, its three zone rules and its metric map on samples
 * chosen here. chart builds a fresh chart with 5 and true, then feeds the given samples in order;
 * failures reads the three rules' running totals. base alternates 10 and 11, so its moving ranges
 * are all 1 and its sigma is 1/1.128.
 */
package app.spc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bandwidth chart's statistics, zone tests and metrics, on samples built here. */
@RunWith(RobolectricTestRunner::class)
class ZoneRulesChartTest {
    private val base = doubleArrayOf(10.0, 11.0, 10.0, 11.0, 10.0)

    private fun chart(vararg samples: Double) = ZoneRulesChart(5, true).apply { samples.forEach { addSample(it) } }

    private fun failures(c: ZoneRulesChart) = listOf(c.test1TotalCount, c.test2TotalCount, c.test3TotalCount)

    @Test
    fun statisticsAndMetrics() {
        val one = chart(10.0)
        assertEquals(setOf("count", "mean", "minimum", "maximum").map { "play_pam_download_bitrate_$it" }.toSet(), one.buildMetrics().keys)

        val c = chart(10.0, 12.0, 8.0)
        assertEquals(10.0, c.mean, 1e-9)
        assertEquals(8.0, c.minimum, 0.0)
        assertEquals(12.0, c.maximum, 0.0)
        assertEquals(0.0, chart(0.0).maximum, 0.0)
        // The moving ranges |12 − 10| = 2 and |8 − 12| = 4 average to 3.
        assertEquals(3.0, c.averageMovingRange(), 1e-9)
        assertEquals(8.0, c.previousValue, 0.0)
        // Three samples leave the chart not ready; five make it ready, as early below shows.
        assertFalse(c.isReady())
        val m = c.buildMetrics()
        assertEquals(13, m.size)
        assertEquals(3, m["play_pam_download_bitrate_count"])
        // Sigma is the mean moving range over 1.128, and the limits sit three sigma either side of
        // the mean: 10 ± 9/1.128.
        assertEquals(3.0 / 1.128, m["play_pam_download_bitrate_individual_sigma"] as Double, 1e-9)
        assertEquals(10.0 - 9.0 / 1.128, m["play_pam_download_bitrate_individual_lcl"] as Double, 1e-9)
        assertEquals(10.0 + 9.0 / 1.128, m["play_pam_download_bitrate_individual_ucl"] as Double, 1e-9)
        assertEquals(3.0, m["play_pam_download_bitrate_mr_mean"] as Double, 1e-9)
        assertEquals(0, m["play_pam_download_bitrate_out_of_control"])
    }

    @Test
    fun zoneTests() {
        // Up to minSamples the rules do not run, even for a far outlier.
        val early = chart(10.0, 11.0, 10.0, 11.0, 0.0)
        assertTrue(early.isReady())
        assertEquals(listOf(0L, 0L, 0L), failures(early))

        val steady = chart(*base, 11.0, 10.0, 11.0, 10.0, 11.0)
        assertEquals(listOf(0L, 0L, 0L), failures(steady))
        assertEquals(0L, steady.outOfControlCount)

        val test1 = chart(*base, 0.0)
        assertEquals(listOf(1L, 0L, 0L), failures(test1))
        assertEquals(1L, test1.outOfControlCount)
        assertEquals(1L, test1.test1WindowCount)
        assertTrue(test1.hasWindowViolations())
        // Resetting clears the window counts but keeps the totals and the out-of-control metric.
        test1.resetWindowCounts()
        assertFalse(test1.hasWindowViolations())
        assertEquals(1L, test1.test1TotalCount)
        assertEquals(1, test1.buildMetrics()["play_pam_download_bitrate_out_of_control"])

        // The first 7 is beyond 2 sigma alone; the second makes two of three.
        val test2 = chart(*base, 7.0)
        // With the 7 counted in, the mean is 59/6 ≈ 9.83 and sigma is 1.4/1.128 ≈ 1.24, so 7 lies
        // past the 2-sigma line near 7.35 but inside the 3-sigma line near 6.11.
        assertEquals(listOf(0L, 0L, 0L), failures(test2))
        test2.addSample(7.0)
        assertEquals(listOf(0L, 1L, 0L), failures(test2))
        assertEquals(1L, test2.test2WindowCount)

        // Three samples beyond 1 sigma pass; the fourth makes four of five.
        val test3 = chart(*base, 9.0, 9.0, 9.0)
        assertEquals(listOf(0L, 0L, 0L), failures(test3))
        test3.addSample(9.0)
        assertEquals(listOf(0L, 0L, 1L), failures(test3))
        assertEquals(1L, test3.outOfControlCount)
        assertEquals(1L, test3.test3WindowCount)
    }
}
