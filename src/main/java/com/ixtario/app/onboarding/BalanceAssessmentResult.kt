/*
 * Holds the stored form of one balance attempt and the classifier that produces it.
 * evaluateBalance runs its checks in a fixed order: interruption, basic validity, completeness,
 * measurement ranges, then pass thresholds. The first check that matches sets the phase and
 * outcome. evaluateBalanceResult then copies the observation, replaces out-of-range values with
 * safe defaults, and adds the current classifier version.
 */
package com.ixtario.app.onboarding

import kotlin.math.abs

/**
 * conditionsConfirmed defaults to false, and appendBackground rejects a PASS unless it is true.
 */
data class BalanceAssessmentResult(
    val posture: BalancePosture,
    val outcome: BalanceResult,
    val phase: BalanceAssessmentPhase,
    val durationMs: Long,
    val coverage: Double,
    val meanProjectionDegrees: Double?,
    val standardDeviationDegrees: Double?,
    val rangeDegrees: Double?,
    val maxGapMs: Long?,
    val classifierVersion: String,
    val capturedAtEpochMs: Long,
    val conditionsConfirmed: Boolean = false,
)

internal fun evaluateBalance(observation: BalanceObservation): BalanceAssessmentResult {
    /**
     * Interruption comes before every other check, so even out-of-range measurements yield
     * INTERRUPTED.
     */
    if (observation.interrupted) {
        return evaluateBalanceResult(observation, BalanceAssessmentPhase.INTERRUPTED, BalanceResult.NOT_ASSESSED)
    }
    /**
     * Validity is checked before completeness, so a too-short observation with coverage 1.5
     * becomes INVALID, not INCOMPLETE.
     */
    if (
        observation.durationMs < 0L ||
        !observation.coverage.isFinite() ||
        observation.coverage !in 0.0..1.0 ||
        observation.status == ObservationStatus.INVALID
    ) {
        return evaluateBalanceResult(observation, BalanceAssessmentPhase.INVALID, BalanceResult.INVALID)
    }
    if (observation.status == ObservationStatus.INCOMPLETE ||
        observation.durationMs < ExperimentalBalanceThresholds.MIN_DURATION_MS
    ) {
        return evaluateBalanceResult(observation, BalanceAssessmentPhase.INCOMPLETE, BalanceResult.NOT_ASSESSED)
    }

    val mean = observation.meanProjectionDegrees
    val standardDeviation = observation.standardDeviationDegrees
    val range = observation.rangeDegrees
    val maxGap = observation.maxGapMs
    /**
     * Once the duration is long enough, low coverage, a missing or out-of-range measurement, or a
     * gap above MAX_GAP_MS makes the result INVALID.
     */
    if (
        observation.coverage < ExperimentalBalanceThresholds.MIN_COVERAGE ||
        mean == null || !mean.isFinite() || mean !in -180.0..180.0 ||
        standardDeviation == null || !standardDeviation.isFinite() || standardDeviation !in 0.0..180.0 ||
        range == null || !range.isFinite() || range !in 0.0..360.0 ||
        maxGap == null || maxGap !in 0L..ExperimentalBalanceThresholds.MAX_GAP_MS
    ) {
        return evaluateBalanceResult(observation, BalanceAssessmentPhase.INVALID, BalanceResult.INVALID)
    }

    // Pass requires small mean lean, low sway spread and a narrow overall range.
    val pass = abs(mean) <= ExperimentalBalanceThresholds.MAX_ABS_MEAN_DEGREES &&
        standardDeviation <= ExperimentalBalanceThresholds.MAX_STANDARD_DEVIATION_DEGREES &&
        range <= ExperimentalBalanceThresholds.MAX_RANGE_DEGREES
    return evaluateBalanceResult(
        observation,
        BalanceAssessmentPhase.COMPLETED,
        if (pass) BalanceResult.PASS else BalanceResult.FAIL,
    )
}

/**
 * Negative duration becomes 0, bad coverage becomes 0.0 and out-of-range optional values become
 * null, so the stored result passes the range checks in validateBackgroundResult; for example, a
 * duration of -5 is stored as 0 with phase INVALID.
 */
private fun evaluateBalanceResult(
    observation: BalanceObservation,
    phase: BalanceAssessmentPhase,
    result: BalanceResult,
): BalanceAssessmentResult = BalanceAssessmentResult(
    posture = observation.posture,
    outcome = result,
    phase = phase,
    durationMs = observation.durationMs.coerceAtLeast(0L),
    coverage = observation.coverage.takeIf { it.isFinite() && it in 0.0..1.0 } ?: 0.0,
    meanProjectionDegrees = observation.meanProjectionDegrees?.takeIf {
        it.isFinite() && it in -180.0..180.0
    },
    standardDeviationDegrees = observation.standardDeviationDegrees?.takeIf {
        it.isFinite() && it in 0.0..180.0
    },
    rangeDegrees = observation.rangeDegrees?.takeIf { it.isFinite() && it in 0.0..360.0 },
    maxGapMs = observation.maxGapMs?.takeIf { it >= 0L },
    classifierVersion = ExperimentalBalanceThresholds.VERSION,
    capturedAtEpochMs = observation.capturedAtEpochMs,
)
