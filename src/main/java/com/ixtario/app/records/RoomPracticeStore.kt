/*
 * Persists practice results and plan context JSON for each account in a Room database. Local saves
 * are written as PENDING and remote merges as SYNCED, and both go through the DAO's store call,
 * which throws when it reports a CONFLICT. Loading maps rows back to PracticeResult and rejects
 * rows owned by another user or missing required fields. Uploading pending rows is delegated to
 * syncPendingRecords, and close releases the database.
 */
package com.ixtario.app.records

import android.content.Context
import androidx.room.Room
import java.time.Instant
import java.util.Collections
import org.json.JSONObject

class RoomPracticeStore(
    context: Context,
    databaseName: String = "motion-training.db",
) : PracticeRestoreStore, PracticeSyncStore, AutoCloseable {
    /**
     * Building from applicationContext keeps the passed-in context from being retained, and schema
     * versions 1 to 3 are migrated in place.
     */
    private val database = Room.databaseBuilder(
        context.applicationContext, TrainingRecordDatabase::class.java, databaseName,
    ).addMigrations(MIGRATION_1_2, MIGRATION_2_3).build()

    /**
     * Returns a read-only list and throws IllegalStateException for a foreign owner or a missing
     * version, plan ID or reps; ISO-8601 timestamps become epoch milliseconds.
     */
    override fun load(userId: String): List<PracticeResult> =
        Collections.unmodifiableList(
            database.records().practices(userId).map { entity ->
                check(entity.ownerId == userId) { "Practice belongs to a different account" }
                PracticeResult(entity.id, entity.ownerId, entity.exerciseId,
                    checkNotNull(entity.backgroundVersion) { "Missing practice background version" },
                    checkNotNull(entity.planId) { "Missing practice plan ID" },
                    Instant.parse(entity.startedAt).toEpochMilli(),
                    Instant.parse(entity.endedAt).toEpochMilli(), entity.validSamples,
                    checkNotNull(entity.reps) { "Missing practice repetitions" },
                    entity.metricsJson?.let(::parseTrainingMetrics))
            }
        )

    override fun save(result: PracticeResult) {
        // Timestamps go through the payload's field form so the stored strings match the payload
        // format; this relies on toFields putting Strings under these keys.
        val fields = TrainingRecordPayload
            .restore(result.id, result.exerciseId, Instant.ofEpochMilli(result.startedAtEpochMs),
                Instant.ofEpochMilli(result.endedAtEpochMs), result.validSamples)
            .toFields()
        val record = StoredTrainingRecord(result.userId, result.id, result.exerciseId,
            fields.getValue("startedAt") as String, fields.getValue("endedAt") as String,
            result.validSamples, "PENDING", result.backgroundVersion, result.planId, result.reps,
            result.metrics?.json())
        // CREATED and EXISTING both pass, so saving identical content twice is accepted.
        check(database.records().store(record) != StoreResult.CONFLICT) {
            "Practice ID already has different content"
        }
    }

    override fun mergeRemote(result: PracticeResult) {
        val fields = TrainingRecordPayload
            .restore(result.id, result.exerciseId, Instant.ofEpochMilli(result.startedAtEpochMs),
                Instant.ofEpochMilli(result.endedAtEpochMs), result.validSamples)
            .toFields()
        // The row is marked SYNCED because it already exists remotely.
        val record = StoredTrainingRecord(result.userId, result.id, result.exerciseId,
            fields.getValue("startedAt") as String, fields.getValue("endedAt") as String,
            result.validSamples, "SYNCED", result.backgroundVersion, result.planId, result.reps,
            result.metrics?.json())
        check(database.records().store(record) != StoreResult.CONFLICT) {
            "Remote record conflicts with local record"
        }
    }

    override fun cacheContext(userId: String, planId: String, json: String) {
        // The lookup and insert share a transaction so that concurrent callers cannot both insert
        // the same plan.
        database.runInTransaction {
            val current = database.records().contexts(userId).firstOrNull { it.planId == planId }
            if (current != null) {
                // Same-plan JSON is compared structurally and a differing plan throws rather than
                // overwriting; malformed JSON also throws.
                check(jsonObjectsEqual(JSONObject(current.json), JSONObject(json))) { "Plan conflict" }
            } else {
                database.records().insertContext(StoredPracticeContext(userId, planId, json))
            }
        }
    }

    override fun contexts(userId: String): List<String> =
        database.records().contexts(userId).map(StoredPracticeContext::json)

    override fun syncPending(
        ownerId: String,
        currentSession: () -> SyncSession?,
        transport: RecordTransport,
    ): RecordSyncBatch = syncPendingRecords(database.records(), ownerId, currentSession, transport)

    override fun close() = database.close()
}
