/*
 * Maps a sitting and a standing balance result to a training gate. Sitting is decided first, and
 * the standing result only matters once sitting has passed.
 */
package com.ixtario.app.onboarding

internal fun balanceGate(
    sitting: BalanceResult,
    standing: BalanceResult,
): BalanceGate = when (sitting) {
    BalanceResult.NOT_ASSESSED, BalanceResult.INVALID -> BalanceGate.SITTING_REQUIRED
    BalanceResult.UNABLE -> BalanceGate.REVIEW_REQUIRED
    BalanceResult.FAIL -> BalanceGate.NO_TRAINING
    // For example, sitting PASS with standing FAIL gives SEATED_ONLY.
    BalanceResult.PASS -> when (standing) {
        BalanceResult.NOT_ASSESSED, BalanceResult.INVALID -> BalanceGate.STANDING_REQUIRED
        BalanceResult.UNABLE -> BalanceGate.REVIEW_REQUIRED
        BalanceResult.FAIL -> BalanceGate.SEATED_ONLY
        BalanceResult.PASS -> BalanceGate.SEATED_AND_STANDING
    }
}
