/*
 * Lists eleven states of ThrottleBandwidthMonitor as plain constants with no data or behaviour;
 * the order of declaration fixes each ordinal, so reordering changes any use that relies on
 * ordinals.
 */
package app.braneria.throttle

/** States of [ThrottleBandwidthMonitor]. */
enum class ThrottleState {
    ThrottleBandwidthState_TooFewSamples,
    ThrottleBandwidthState_NormalPlayback,
    ThrottleBandwidthState_ControlLimitViolation,
    ThrottleBandwidthState_BitrateAboveMean,
    ThrottleBandwidthState_BitrateMiss,
    ThrottleBandwidthState_BitrateMissThresholdReached,
    ThrottleBandwidthState_BitrateHit,
    ThrottleBandwidthState_BitrateHitWithControlLimitViolation,
    ThrottleBandwidthState_BitrateHitWithControlLimitViolationAndMissThresholdReached,
    ThrottleBandwidthState_BitrateHitThresholdReached,
    ThrottleBandwidthState_MediaInitializationSectionMismatch
}
