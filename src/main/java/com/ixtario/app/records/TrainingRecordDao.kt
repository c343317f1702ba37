package com.ixtario.app.records

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/**
 * Training records and cached practice contexts of one database. TrainingRecordDao_Impl supplies
 * the queries and runs acknowledge and store inside one transaction each.
 */
@Dao
abstract class TrainingRecordDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertContext(context: StoredPracticeContext): Long

    /**
     * Returns -1 when a row with the same owner and id already exists; that row is left as it is.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract fun insert(record: StoredTrainingRecord): Long

    @Query("UPDATE training_records SET sync_state = 'SYNCED' WHERE owner_id = :ownerId AND id = :id AND sync_state = 'PENDING'")
    protected abstract fun markSyncedIfPending(ownerId: String, id: String): Int

    @Query("SELECT * FROM practice_contexts WHERE ownerId = :ownerId")
    abstract fun contexts(ownerId: String): List<StoredPracticeContext>

    @Query("SELECT * FROM training_records WHERE owner_id = :ownerId AND id = :id LIMIT 1")
    abstract fun find(ownerId: String, id: String): StoredTrainingRecord?

    @Query(
        """SELECT * FROM training_records WHERE owner_id = :ownerId
        AND (background_version IS NOT NULL OR plan_id IS NOT NULL OR reps IS NOT NULL)
        ORDER BY ended_at DESC, id ASC"""
    )
    protected abstract fun queryPractices(ownerId: String): List<StoredTrainingRecord>

    @Query("SELECT * FROM training_records WHERE owner_id = :ownerId AND sync_state = 'PENDING' ORDER BY started_at, id LIMIT :limit")
    protected abstract fun queryPending(ownerId: String, limit: Int): List<StoredTrainingRecord>

    /** The owner's practices, newest first. */
    fun practices(ownerId: String): List<StoredTrainingRecord> = queryPractices(ownerId)

    /** At most limit PENDING records of the owner, oldest first. */
    fun pending(ownerId: String, limit: Int): List<StoredTrainingRecord> = queryPending(ownerId, limit)

    /**
     * Marks the record SYNCED when the server's reply decides SYNCED for this owner and record.
     * Returns the number of rows changed: 0 for any other reply, and 0 when the row is no longer
     * PENDING.
     */
    @Transaction
    open fun acknowledge(
        ownerId: String,
        currentUserId: String?,
        id: String,
        status: Int?,
        ackId: String?,
        ackStatus: String?,
    ): Int {
        if (syncDecision(ownerId, currentUserId, id, status, ackId, ackStatus) != SyncDecision.SYNCED) return 0
        return markSyncedIfPending(ownerId, id)
    }

    /**
     * CREATED for a new row; EXISTING when the stored row has the same content, CONFLICT when it
     * differs. The sync state is not content: a SYNCED row matches the same record saved as
     * PENDING, and the stored state is kept.
     */
    @Transaction
    open fun store(record: StoredTrainingRecord): StoreResult {
        if (insert(record) != -1L) return StoreResult.CREATED
        val existing = find(record.ownerId, record.id)
        return if (existing?.copy(syncState = record.syncState) == record) StoreResult.EXISTING else StoreResult.CONFLICT
    }
}
