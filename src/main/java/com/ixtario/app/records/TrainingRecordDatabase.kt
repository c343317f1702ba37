package com.ixtario.app.records

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Abstract, so it cannot be constructed directly; instances come from Room.
 */
@Database(entities = [StoredTrainingRecord::class, StoredPracticeContext::class], version = 3)
abstract class TrainingRecordDatabase : RoomDatabase() {
    abstract fun records(): TrainingRecordDao
}

/**
 * Version 2 adds the practice metadata: background version, plan id and repetitions. Rows saved
 * before it keep null there and so carry no metadata. The plans those ids name are cached from
 * then on, in the practice_contexts table that version 2 creates.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE training_records ADD COLUMN background_version TEXT")
        db.execSQL("ALTER TABLE training_records ADD COLUMN plan_id TEXT")
        db.execSQL("ALTER TABLE training_records ADD COLUMN reps INTEGER")
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `practice_contexts` (`ownerId` TEXT NOT NULL, `planId` TEXT NOT NULL, " +
                "`json` TEXT NOT NULL, PRIMARY KEY(`ownerId`, `planId`))"
        )
    }
}

/**
 * Version 3 adds the training metrics as JSON text; older rows keep null.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE training_records ADD COLUMN metrics_json TEXT")
    }
}
