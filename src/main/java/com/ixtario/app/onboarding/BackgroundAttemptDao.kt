/*
 * Stores single balance attempts and loads a user's stored attempts.
 */
package com.ixtario.app.onboarding

interface BackgroundAttemptDao {
    fun insert(attempt: StoredBalanceAttempt)

    fun load(userId: String): List<StoredBalanceAttempt>
}
