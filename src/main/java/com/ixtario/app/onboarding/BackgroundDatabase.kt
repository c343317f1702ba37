package com.ixtario.app.onboarding

import androidx.room.RoomDatabase

/**
 * Abstract, so it cannot be constructed directly; instances come from Room.
 */
abstract class BackgroundDatabase : RoomDatabase() {
    abstract fun attempts(): BackgroundAttemptDao
}
