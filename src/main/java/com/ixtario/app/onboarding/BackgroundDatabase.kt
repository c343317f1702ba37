/*
 * Room database whose only entity is StoredBalanceAttempt, reached through the attempts DAO.
 */
package com.ixtario.app.onboarding

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [StoredBalanceAttempt::class], version = 1)
abstract class BackgroundDatabase : RoomDatabase() {
    abstract fun attempts(): BackgroundAttemptDao
}
