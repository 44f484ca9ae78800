// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
package com.briridor.common.internal.dashparser

/** One segment of a SegmentTimeline: start time and duration in timescale units. */
class SegmentTimelineElement(val startTime: Long, val duration: Long)
