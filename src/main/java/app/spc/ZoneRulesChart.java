/*
 * Adds three lower-side zone tests to the control chart, each run on every sample that reaches
 * evaluateRules: one point below mean - 3 sigma, two of the last three below mean - 2 sigma, and
 * four of the last five below mean - 1 sigma. Each test keeps a total count and a window count;
 * hasWindowViolations checks the window counts and resetWindowCounts clears them, while totals
 * keep growing. buildMetrics exports the statistics and chart limits as a name-to-value map.
 */
package app.spc;

import com.briridor.common.utility.Logger;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class ZoneRulesChart extends ControlChart {

    public final boolean loggingEnabled;

    /**
     * Bit 0 is the newest result, set when that sample fell below mean - 2 sigma; it records only
     * samples that reached evaluateRules, that is, past minSamples.
     */
    public int test2History = 0;

    /**
     * Same scheme for test 3 over the last five samples against mean - 1 sigma.
     */
    public int test3History = 0;

    public long test1TotalCount = 0;

    public long test1WindowCount = 0;

    public long test2TotalCount = 0;

    public long test2WindowCount = 0;

    public long test3TotalCount = 0;

    public long test3WindowCount = 0;

    public ZoneRulesChart(final int minSamples, final boolean loggingEnabled) {
        super(minSamples);
        this.loggingEnabled = loggingEnabled;
    }

    public final boolean hasWindowViolations() {
        return test1WindowCount > 0L || test2WindowCount > 0L || test3WindowCount > 0L;
    }

    public final void resetWindowCounts() {
        test1WindowCount = 0L;
        test2WindowCount = 0L;
        test3WindowCount = 0L;
    }

    @Override
    public final LinkedHashSet<ValidationResult> evaluateRules(final double value) {
        // Holds every failed test in evaluation order, or only SpecialCausesTestsAllPassed if none
        // failed, which addSample reads to decide whether to count the sample.
        final LinkedHashSet<ValidationResult> failedRules = new LinkedHashSet<>();

        /*
         * Test 1
         *
         * 1 sample beyond the 3-sigma limit
         *
         */
        if (value < lowerControlLimit()) {
            test1TotalCount++;
            test1WindowCount++;

            failedRules.add(ValidationResult.SpecialCausesTestsITest1Failed);
            if (loggingEnabled) {
               Logger.Forest.v("Test 1 I failure. Sample: " + getSampleCount() +
                        ", Value: " + value + ", Mean: " + getMean() + ", Control Limit: " +
                           lowerControlLimit());
            }
        }

        /*
         * Test 2
         *
         * 2 of 3 consecutive samples >2 sigma
         *
         */
        // Compute the value of bit 0....
        final double controlLimitTwo = getMean() - estimatedSigma() * 2;
        if (value < controlLimitTwo) {
            // Shifting in the newest result and masking to three bits drops older samples.
            test2History = ((int)(test2History << 1 
                | 1)) & 7;
        } else {
            test2History = ((int)(test2History << 1)) & 7;
        }

        // Bitwise computation of the number of bits present within the mask (count the '1's)...
        int expression = (int)(test2History -
          ((test2History >> 1) & 0x55));
        int matchLength = ((int)(expression &
          51)) + ((int)((expression >> 2) & 51));
        int belowTwoSigmaCount = ((int)(matchLength + (matchLength >>
          4))) & 15;

        if (belowTwoSigmaCount >= 2) {
            test2TotalCount++;
            test2WindowCount++;

            failedRules.add(ValidationResult.SpecialCausesTestsITest2Failed);
            if (loggingEnabled) {
               Logger.Forest.v("Test 2 I failure. Sample: " + getSampleCount() + ", Value: " + value + ", Mean: " + getMean() + ", Control Limit: " + (getMean() - estimatedSigma() * 2));
            }
        }

        /*
         * Test 3
         *
         * 4 of 5 consecutive samples >1 sigma
         *
         */
        // Compute the value of bit 0....
        if (value < getMean() - estimatedSigma()) {
            // The mask of 31 keeps the last five results.
            test3History = ((int)(test3History << 1 
                | 1)) & 31;
        } else {
            test3History = ((int)(test3History << 1)) & 31;
        }

        // Bitwise computation of the number of bits present within the mask (count the '1's)...
        int expression0 = (int)(test3History -
          ((test3History >> 1) & 0x55));
        int matchLength0 = ((int)(expression0 &
          51)) + ((int)((expression0 >> 2) & 51));
        int belowOneSigmaCount = ((int)(matchLength0 + (matchLength0 >>
          4))) & 15;

        if (belowOneSigmaCount >= 4) {
            test3TotalCount++;
            test3WindowCount++;

            failedRules.add(ValidationResult.SpecialCausesTestsITest3Failed);
            if (loggingEnabled) {
               Logger.Forest.v("Test 3 I failure. Sample: " + getSampleCount() + ", Value: " +
                   value + ", Mean: " + getMean() + ", Control Limit: " + (getMean() - estimatedSigma()));
            }
        }

        // if all the tests pass...
        if (failedRules.isEmpty()) {
            failedRules.add(ValidationResult.SpecialCausesTestsAllPassed);
        }

        return failedRules;
    }

    public final LinkedHashMap<String, Object> buildMetrics() {
        final LinkedHashMap<String, Object> metrics = new LinkedHashMap<>();

        // One sample yields count, mean and extremes only, since every limit needs at least one
        // moving range.
        if (getSampleCount() >= 1L) {
            metrics.put("play_pam_download_bitrate_count", Integer.valueOf((int)getSampleCount()));
            metrics.put("play_pam_download_bitrate_mean", getMean());
            metrics.put("play_pam_download_bitrate_minimum", minimum);
            metrics.put("play_pam_download_bitrate_maximum", this.maximum);
        }

        // we need at least 2 items before we can estimate the sigma
        if (getSampleCount() > 1) {
            // Individuals limits are mean +/- 3 sigma; mean 5 and average moving range 2 give
            // sigma about 1.773, an LCL near -0.32 and a UCL near 10.32.
            metrics.put("play_pam_download_bitrate_individual_lcl", lowerControlLimit());
            metrics.put("play_pam_download_bitrate_individual_mean", getMean());
            metrics.put("play_pam_download_bitrate_individual_sigma", estimatedSigma());
            metrics.put("play_pam_download_bitrate_individual_ucl", getMean() +
              3 * estimatedSigma());

            // With sigma 1.773 the moving-range spread is about 1.512, so the UCL is about 2 +
            // 4.535 = 6.535 and the LCL, about -2.535, is clamped to 0.
            metrics.put("play_pam_download_bitrate_mr_lcl", Math.max(0.0,
              averageMovingRange() - estimatedSigma() *
                ControlChartFactors.d3Factors[0] * 3));
            metrics.put("play_pam_download_bitrate_mr_mean", averageMovingRange());
            metrics.put("play_pam_download_bitrate_mr_sigma", ControlChartFactors.d3Factors[0] * estimatedSigma());
            metrics.put("play_pam_download_bitrate_mr_ucl", averageMovingRange() +
              ControlChartFactors.d3Factors[0] *
                 estimatedSigma() * 3);

            metrics.put("play_pam_download_bitrate_out_of_control", Integer.valueOf((int)outOfControlCount));
        }

        return metrics;
    }
}
