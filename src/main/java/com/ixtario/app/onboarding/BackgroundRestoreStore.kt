/*
 * Extends BackgroundStore with merging a remote assessment result for a user at a given revision.
 */
package com.ixtario.app.onboarding

interface BackgroundRestoreStore : BackgroundStore {
    fun mergeRemote(userId: String, revision: Long, result: BalanceAssessmentResult)
}
