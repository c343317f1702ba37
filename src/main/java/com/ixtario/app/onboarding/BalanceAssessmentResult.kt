package com.ixtario.app.onboarding

/**
 * This can be saved only with the supported classifier version and a capture time above zero.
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
