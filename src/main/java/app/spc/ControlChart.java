/*
 * Folds a stream of samples into running statistics for an individuals and moving-range control
 * chart: count, mean, extremes, moving-range sum and higher moments. addSample updates all of them
 * under one lock and, past minSamples, asks the subclass's evaluateRules whether the new sample
 * breaks a rule, counting failures in outOfControlCount.
 */
package app.spc;

import java.util.LinkedHashSet;

import kotlin.ranges.RangesKt;

public abstract class ControlChart {

    public final int minSamples;

    public long sampleCount = 0L;

    public double mean = 0.0;

    /**
     * Both extremes start at the largest-magnitude doubles so the first sample replaces them.
     */
    public double minimum = Double.MAX_VALUE;

    public double maximum = -Double.MAX_VALUE;

    public double runningSumDeltas = 0.0;

    public double runningSumSquares = 0.0;

    public double movingRangeSum = 0.0;

    public double previousValue = 0.0;

    public long outOfControlCount = 0;

    public ControlChart(final int minSamples) {
        this.minSamples = minSamples;
    }

    public abstract LinkedHashSet<ValidationResult> evaluateRules(final double value);

    public final double averageMovingRange() {
        // n samples give n - 1 moving ranges, so fewer than two samples throw; samples 4 then 6
        // give 2 / 1 = 2.
        final long effectiveSamples = sampleCount - 1;

        if (effectiveSamples < 1) {
            throw new IllegalArgumentException("At last 1 moving range required");
        } else {
            return movingRangeSum / effectiveSamples;
        }
    }

    public final double estimatedSigma() {
        // Divides by the first d2 factor, 1.128, so an average moving range of 2 gives a sigma of
        // about 1.773.
        return averageMovingRange() / ControlChartFactors.d2Factors[0];
    }

    public final double lowerControlLimit() {
        return mean - estimatedSigma() * 3;
    }

    public final boolean isReady() {
        return sampleCount >= minSamples;
    }

    public final synchronized void addSample(final double sample) {
        sampleCount++;

        // min/max
        minimum = RangesKt.coerceAtMost(minimum, sample);
        maximum = RangesKt.coerceAtLeast(maximum, sample);

        // Incremental update: after sample 4, sample 6 gives delta 2, deltaN 1, mean 5 and termOne
        // 2, so runningSumDeltas becomes 2, the summed squared deviations; runningSumSquares must
        // update first because it reads the old runningSumDeltas.
        final double delta = sample - mean;
        final double deltaN = delta / sampleCount;
        final double termOne = delta * deltaN * (sampleCount - 1);

        mean += deltaN;
        runningSumSquares += termOne * deltaN * (sampleCount - 2) - 3 * deltaN *
           runningSumDeltas;
        runningSumDeltas += termOne;

        if (sampleCount == 1L) {
            previousValue = sample;
        } else {
            // moving range between consecutive samples
            final double movingRangeDelta = Math.abs(previousValue - sample);
            movingRangeSum += movingRangeDelta;
            previousValue = sample;

            // Run the tests
            if ((sampleCount > minSamples) && !evaluateRules(sample).contains
                (ValidationResult.SpecialCausesTestsAllPassed)) {
                outOfControlCount++;
            }
        }
    }

    public final long getSampleCount() {
        return sampleCount;
    }

    public final double getMean() {
        return mean;
    }
}
