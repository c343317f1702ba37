package com.ixtario.app.onboarding

/**
 * Each method returns a whole snapshot for one account.
 */
interface BackgroundStore {
    fun load(userId: String): BackgroundSnapshot
    fun append(userId: String, result: BalanceAssessmentResult): BackgroundSnapshot
}
