/*
 * Turns a timed sequence of projection samples into summary statistics for one posture.
 * observeBalance first rejects malformed, unfinished or too-short input. It then walks consecutive
 * frame pairs twice: once to measure covered time, the longest uncovered stretch and a
 * time-weighted mean, and again to measure spread around that mean. A pair counts only when both
 * frames pass isValid and their gap is within MAX_GAP_MS. The helper incomplete builds the base
 * result that the other paths return or copy.
 */
package com.ixtario.app.onboarding

import androidx.compose.runtime.Immutable
import kotlin.math.max
import kotlin.math.sqrt

@Immutable
data class BalanceObservation(
    val posture: BalancePosture,
    val status: ObservationStatus,
    val durationMs: Long,
    val coverage: Double,
    val meanProjectionDegrees: Double? = null,
    val standardDeviationDegrees: Double? = null,
    val rangeDegrees: Double? = null,
    val maxGapMs: Long? = null,
    val capturedAtEpochMs: Long = 0L,
    val interrupted: Boolean = false,
)

/** Summarises projection frames into a balance observation that still needs review. */
fun observeBalance(
    posture: BalancePosture,
    frames: List<BalanceFrame>,
    completed: Boolean,
): BalanceObservation {
    /**
     * Any negative timestamp, or any pair that does not strictly increase, marks the whole capture
     * INVALID before the size and duration checks run.
     */
    if (
        frames.any { it.elapsedMs < 0 } ||
        frames.zipWithNext().any { (previous, next) -> next.elapsedMs <= previous.elapsedMs }
    ) {
        return incomplete(posture, ObservationStatus.INVALID)
    }
    /**
     * With fewer than two frames there is no pair to measure, so duration and coverage stay zero.
     */
    if (frames.size < 2) return incomplete(posture, ObservationStatus.INCOMPLETE)
    val elapsedMs = frames.last().elapsedMs
    /**
     * The last timestamp is taken as the capture length. An unfinished capture, or one shorter
     * than 10 seconds, is INCOMPLETE but keeps its length.
     */
    if (!completed || elapsedMs < 10_000L) {
        return incomplete(posture, ObservationStatus.INCOMPLETE, elapsedMs)
    }
    var coveredMs = 0L
    // Time before the first frame counts as an uncovered stretch.
    var invalidSegmentMs = frames.first().elapsedMs
    var maxInvalidSegmentMs = invalidSegmentMs
    var projectionSum = 0.0
    frames.zipWithNext().forEach { (previous, current) ->
        val gap = current.elapsedMs - previous.elapsedMs
        // A pair is covered only when both ends hold a usable angle and the gap is short enough.
        // Otherwise its time is added to the current uncovered run.
        if (gap <= ExperimentalBalanceThresholds.MAX_GAP_MS && previous.isValid() && current.isValid()) {
            coveredMs += gap
            // This is the trapezoid rule: a 100 ms gap between 2° and 4° adds 300
            // degree-milliseconds, which is later divided by covered time.
            projectionSum += gap * (previous.projectionDegrees!! + current.projectionDegrees!!) / 2.0
            invalidSegmentMs = 0
        } else {
            invalidSegmentMs += gap
            maxInvalidSegmentMs = max(maxInvalidSegmentMs, invalidSegmentMs)
        }
    }
    /**
     * The divisor is the full length, including any time before the first frame. Frames at 0, 5000
     * and 10000 ms with both gaps covered give a coverage of 1.0.
     */
    val coverage = coveredMs.toDouble() / elapsedMs
    /**
     * Too little coverage returns INVALID with the longest uncovered run, but with no mean, spread
     * or range.
     */
    if (coverage < ExperimentalBalanceThresholds.MIN_COVERAGE) {
        return BalanceObservation(
            posture,
            ObservationStatus.INVALID,
            elapsedMs,
            coverage,
            maxGapMs = maxInvalidSegmentMs,
        )
    }
    /**
     * The range uses every valid frame, including frames outside covered pairs, whereas the mean
     * and spread use only covered pairs.
     */
    val validFrames = frames.filter(BalanceFrame::isValid)
    val weightedMean = projectionSum / coveredMs.toDouble()
    var squaredSum = 0.0
    frames.zipWithNext().forEach { (previous, current) ->
        val gap = current.elapsedMs - previous.elapsedMs
        if (gap <= ExperimentalBalanceThresholds.MAX_GAP_MS && previous.isValid() && current.isValid()) {
            val previousDeviation = previous.projectionDegrees!! - weightedMean
            val currentDeviation = current.projectionDegrees!! - weightedMean
            // Squared deviations are averaged trapezoid-style over each covered gap, so the square
            // root below is a time-weighted population standard deviation.
            squaredSum += gap * ((previousDeviation * previousDeviation) + (currentDeviation * currentDeviation)) / 2.0
        }
    }
    /**
     * capturedAtEpochMs stays 0 and interrupted stays false on this path.
     */
    val observation = incomplete(posture, ObservationStatus.REVIEW_REQUIRED, elapsedMs, coverage, weightedMean)
    return observation.copy(
        standardDeviationDegrees = sqrt(squaredSum / coveredMs.toDouble()),
        rangeDegrees = validFrames.maxOf { it.projectionDegrees!! } -
            validFrames.minOf { it.projectionDegrees!! },
        maxGapMs = maxInvalidSegmentMs,
    )
}

private fun BalanceFrame.isValid(): Boolean {
    val value = projectionDegrees
    // Rejects null, NaN and infinite values, and anything outside -180 to 180 inclusive.
    return value != null && value.isFinite() && value in -180.0..180.0
}

/**
 * Builds a result with no spread, range or gap. observeBalance adds the REVIEW_REQUIRED statistics
 * afterwards through copy.
 */
private fun incomplete(
    posture: BalancePosture,
    status: ObservationStatus,
    elapsedMs: Long = 0,
    coverage: Double = 0.0,
    meanDegrees: Double? = null,
) = BalanceObservation(posture, status, elapsedMs, coverage, meanDegrees)
