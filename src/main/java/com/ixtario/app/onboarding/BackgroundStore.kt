/*
 * Builds and extends a per-account balance background as immutable snapshots. A caller starts from
 * emptyBackground or a loaded snapshot, then passes each new result to appendBackground, which
 * returns a new snapshot and leaves the input unchanged. Every result is validated against the
 * current classifier before anything changes. Each valid attempt joins the history. Only some
 * attempts update the selected sitting or standing result, and a standing result is selected only
 * after a sitting PASS.
 */
package com.ixtario.app.onboarding

interface BackgroundStore {
    fun load(userId: String): BackgroundSnapshot
    fun append(userId: String, result: BalanceAssessmentResult): BackgroundSnapshot
}

fun emptyBackground(userId: String): BackgroundSnapshot {
    // Blank IDs and IDs longer than 256 characters throw IllegalArgumentException, so stores never
    // see an empty background without an account.
    require(userId.isNotBlank() && userId.length <= 256) { "A stable account ID is required" }
    return BackgroundSnapshot(userId = userId, attempts = emptyList(), sitting = null, standing = null)
}

fun appendBackground(
    snapshot: BackgroundSnapshot,
    userId: String,
    result: BalanceAssessmentResult,
): BackgroundSnapshot {
    // This check runs first, so a snapshot cannot be extended with another account's results.
    require(userId == snapshot.userId) { "Background belongs to a different account" }
    // Validation runs before any selection or copy, so a rejected result is neither selected nor
    // added to attempts.
    validateBackgroundResult(result)
    var sitting = snapshot.sitting
    var standing = snapshot.standing
    // Interrupted and incomplete attempts stay in the history but never change sitting or
    // standing; INVALID and UNABLE results do reach the posture switch.
    if (result.phase != BalanceAssessmentPhase.INTERRUPTED &&
        result.phase != BalanceAssessmentPhase.INCOMPLETE
    ) {
        when (result.posture) {
            // A completed sitting result, PASS or FAIL, clears standing, so standing must be
            // measured again after it; an INVALID or UNABLE sitting result replaces sitting but
            // keeps the earlier standing.
            BalancePosture.SITTING -> if (result.phase == BalanceAssessmentPhase.COMPLETED) {
                sitting = result
                standing = null
            } else {
                sitting = result
            }
            BalancePosture.STANDING -> {
                // A standing result only counts after a sitting PASS captured no later than it.
                val establishedSitting = sitting
                // For example, with a sitting PASS captured at 1000, a standing result captured at
                // 1000 is selected and one at 999 is ignored. An ignored result is still recorded
                // in attempts, and any selected standing outcome, FAIL included, replaces the
                // previous one.
                if (establishedSitting?.outcome == BalanceResult.PASS &&
                    result.capturedAtEpochMs >= establishedSitting.capturedAtEpochMs
                ) {
                    standing = result
                }
            }
        }
    }
    // Attempts grow by this result whether or not the selection changed.
    return BackgroundSnapshot(
        userId = userId,
        attempts = snapshot.attempts + result,
        sitting = sitting,
        standing = standing,
    )
}

private fun validateBackgroundResult(result: BalanceAssessmentResult) {
    require(result.classifierVersion == ExperimentalBalanceThresholds.VERSION) {
        "Unsupported classifier version"
    }
    // A zero or negative epoch is rejected, since the standing check compares capture times.
    require(result.capturedAtEpochMs > 0) { "Capture epoch is required before saving" }
    // Each `?.let { ... } != false` is true for null or an in-range value, so missing measurements
    // pass here; completed results are checked again below.
    require(
        result.durationMs >= 0 &&
            result.coverage.isFinite() &&
            result.coverage in 0.0..1.0 &&
            result.meanProjectionDegrees?.let { it.isFinite() && it in -180.0..180.0 } != false &&
            result.standardDeviationDegrees?.let { it.isFinite() && it in 0.0..180.0 } != false &&
            result.rangeDegrees?.let { it.isFinite() && it in 0.0..360.0 } != false &&
            result.maxGapMs?.let { it >= 0 } != false,
    )
    when (result.phase) {
        // The observation uses REVIEW_REQUIRED status, so the status checks in evaluateBalance
        // cannot pick INVALID or INCOMPLETE. A stored PASS whose range exceeds MAX_RANGE_DEGREES
        // recomputes as FAIL and is rejected.
        BalanceAssessmentPhase.COMPLETED -> {
            // Re-evaluate the stored measurements; they must reproduce the saved outcome.
            val recomputed = evaluateBalance(
                BalanceObservation(
                    posture = result.posture,
                    status = ObservationStatus.REVIEW_REQUIRED,
                    durationMs = result.durationMs,
                    coverage = result.coverage,
                    meanProjectionDegrees = result.meanProjectionDegrees,
                    standardDeviationDegrees = result.standardDeviationDegrees,
                    rangeDegrees = result.rangeDegrees,
                    maxGapMs = result.maxGapMs,
                    capturedAtEpochMs = result.capturedAtEpochMs,
                ),
            )
            require(
                recomputed.phase == BalanceAssessmentPhase.COMPLETED &&
                    recomputed.outcome == result.outcome,
            ) { "Completed result does not match its measurements" }
            // FAIL needs no confirmation; only PASS does.
            require(
                result.outcome != BalanceResult.PASS || result.conditionsConfirmed,
            ) { "PASS requires participant confirmation" }
        }
        // Non-completed phases only need the matching outcome, and their measurements are not
        // re-evaluated.
        BalanceAssessmentPhase.INVALID -> require(result.outcome == BalanceResult.INVALID)
        BalanceAssessmentPhase.UNABLE -> require(result.outcome == BalanceResult.UNABLE)
        BalanceAssessmentPhase.INCOMPLETE, BalanceAssessmentPhase.INTERRUPTED ->
            require(result.outcome == BalanceResult.NOT_ASSESSED)
    }
}
