/*
 * Wraps one account's assessment history in a read-only copy and derives a version and a gate from
 * the selected sitting and standing results.
 */
package com.ixtario.app.onboarding

import java.util.Collections

class BackgroundSnapshot(
    val userId: String,
    attempts: List<BalanceAssessmentResult>,
    val sitting: BalanceAssessmentResult?,
    val standing: BalanceAssessmentResult?,
) {
    val attempts = Collections.unmodifiableList(ArrayList(attempts))
    /**
     * Each append adds exactly one attempt, so version rises by one per append.
     */
    val version = this.attempts.size.toLong()
    val gate = balanceGate(
        sitting = sitting?.outcome ?: BalanceResult.NOT_ASSESSED,
        standing = standing?.outcome ?: BalanceResult.NOT_ASSESSED,
    )
}
