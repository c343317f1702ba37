/*
 * Converts a BalanceAssessmentResult to and from a Room row keyed by userId and revision, so a
 * user can hold at most one row per revision. from copies every result field and adds the key;
 * toResult copies them back and drops the key. Nullable measurements stay null both ways.
 */
package com.ixtario.app.onboarding

import androidx.room.Entity

// Flat persisted form of a BalanceAssessmentResult, with enum values stored by name.
@Entity(tableName = "balance_attempts", primaryKeys = ["userId", "revision"])
data class StoredBalanceAttempt(
    val userId: String,
    val revision: Long,
    val posture: String,
    val outcome: String,
    val phase: String,
    val durationMs: Long,
    val coverage: Double,
    val meanProjectionDegrees: Double?,
    val standardDeviationDegrees: Double?,
    val rangeDegrees: Double?,
    val maxGapMs: Long?,
    val classifierVersion: String,
    val capturedAtEpochMs: Long,
    val conditionsConfirmed: Boolean,
) {
    /**
     * valueOf throws IllegalArgumentException when a stored name matches no current enum constant,
     * for example after a constant is renamed, which makes RoomBackgroundStore's restore fail for
     * that user.
     */
    fun toResult(): BalanceAssessmentResult = BalanceAssessmentResult(
        posture = BalancePosture.valueOf(posture),
        outcome = BalanceResult.valueOf(outcome),
        phase = BalanceAssessmentPhase.valueOf(phase),
        durationMs = durationMs,
        coverage = coverage,
        meanProjectionDegrees = meanProjectionDegrees,
        standardDeviationDegrees = standardDeviationDegrees,
        rangeDegrees = rangeDegrees,
        maxGapMs = maxGapMs,
        classifierVersion = classifierVersion,
        capturedAtEpochMs = capturedAtEpochMs,
        conditionsConfirmed = conditionsConfirmed,
    )

    companion object {
        // The caller chooses revision; RoomBackgroundStore passes the version of the snapshot that
        // this result produces.
        fun from(
            userId: String,
            revision: Long,
            result: BalanceAssessmentResult,
        ) = StoredBalanceAttempt(
            userId = userId,
            revision = revision,
            posture = result.posture.name,
            outcome = result.outcome.name,
            phase = result.phase.name,
            durationMs = result.durationMs,
            coverage = result.coverage,
            meanProjectionDegrees = result.meanProjectionDegrees,
            standardDeviationDegrees = result.standardDeviationDegrees,
            rangeDegrees = result.rangeDegrees,
            maxGapMs = result.maxGapMs,
            classifierVersion = result.classifierVersion,
            capturedAtEpochMs = result.capturedAtEpochMs,
            conditionsConfirmed = result.conditionsConfirmed,
        )
    }
}
