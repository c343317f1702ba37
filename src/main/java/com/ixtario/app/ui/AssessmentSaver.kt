/*
 * Saves a balance assessment result through the practice view model, but only for the user whose
 * access is currently granted.
 */
package com.ixtario.app.ui

import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.onboarding.BackgroundSnapshot
import com.ixtario.app.onboarding.BalanceAssessmentResult
import com.ixtario.app.onboarding.PracticeViewModel

internal class AssessmentSaver(
    private val access: AccessViewModel,
    private val userId: String?,
    private val practice: PracticeViewModel,
) {
    suspend fun save(result: BalanceAssessmentResult): BackgroundSnapshot {
        val context = access.entryContext()
        // Throws IllegalStateException unless access is granted and the entry context user equals
        // the non-null userId.
        check(context.accessGranted && context.userId == userId && userId != null)
        return practice.saveAssessment(userId, result)
    }
}
