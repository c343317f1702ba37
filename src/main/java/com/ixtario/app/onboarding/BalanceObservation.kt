package com.ixtario.app.onboarding

import androidx.compose.runtime.Immutable

/**
 * Nulls and ranges are not checked here; evaluateBalance maps bad values to INVALID.
 */
@Immutable
data class BalanceObservation(
    val posture: BalancePosture,
    val status: ObservationStatus,
    val durationMs: Long,
    val coverage: Double,
    val meanProjectionDegrees: Double?,
    val standardDeviationDegrees: Double? = null,
    val rangeDegrees: Double? = null,
    val maxGapMs: Long? = null,
    val capturedAtEpochMs: Long = 0L,
    val interrupted: Boolean = false,
)
