/*
 * Exercises RoomPracticeStore on a Robolectric database. Saved practices read back newest first. A
 * changed copy under an existing id is refused, while an identical re-save is accepted.
 * syncPending posts pending records oldest first through a RecordTransport and marks only the
 * acknowledged ones synced. A version-1 training_records table is migrated with its rows. The fake
 * Server answers from a fixed set of accepted ids and records every payload, so tests can check
 * both the order and the content of what was sent.
 */
package com.ixtario.app.records

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.ixtario.app.training.TrainingMetrics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Room refuses the main thread, which is the test thread under Robolectric, so the stores are used
// from Dispatchers.IO as PracticeViewModel uses them.
@RunWith(RobolectricTestRunner::class)
class RoomPracticeStoreTest {
    /**
     * The shared default database path; the migration test writes its file there before opening
     * the store.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Returned by the session provider that syncPending is given.
     */
    private val session = SyncSession("user-1", "token-1")

    /**
     * Each practice starts 60 s before it ends. The score 94 in its metrics is fixed.
     */
    private fun practice(id: String, endedAt: Long) = PracticeResult(
        id, "user-1", "squat", "background-1", "plan-1", endedAt - 60_000, endedAt, 40, 8,
        TrainingMetrics(TrainingMetrics.VERSION, 94, 3, 40, emptyList()),
    )

    /** Answers "created" for the ids in accepted and 503 for the rest; posted keeps each sent payload. */
    private class Server(val accepted: Set<String>) : RecordTransport {
        val posted = mutableListOf<Map<String, Any>>()

        // The payload is recorded before answering, so refused posts show up in posted too.
        override fun post(token: String, fields: Map<String, Any>): SyncResponse {
            posted += fields
            val id = fields.getValue("id") as String
            // A 503 with no id or result maps to RETRY, as in RecordSyncTest.
            return if (id in accepted) SyncResponse(201, id, "created") else SyncResponse(503, null, null)
        }
    }

    @Test
    fun savedPracticesReadBackAsHistoryAndChangedContentIsRefused() = runBlocking(Dispatchers.IO) {
        RoomPracticeStore(context).use { store ->
            val first = practice("p-1", 1_700_000_000_000)
            // A null metrics field must round-trip as null.
            val second = practice("p-2", 1_700_000_100_000).copy(metrics = null)
            store.save(first)
            store.save(second)
            // Newest ended first: p-2 ended 100 s after p-1.
            assertEquals(listOf(second, first), store.load("user-1"))
            // Same id, but reps goes from 8 to 9. The store throws, and the listing after it shows
            // nothing changed.
            assertThrows(IllegalStateException::class.java) { store.save(first.copy(reps = 9)) }
            assertEquals(listOf(second, first), store.load("user-1"))
        }
    }

    @Test
    fun pendingRecordsAreSentOldestFirstAndTheAcknowledgedOneIsSynced() = runBlocking(Dispatchers.IO) {
        RoomPracticeStore(context).use { store ->
            val first = practice("p-1", 1_700_000_000_000)
            // p-2 is saved before p-1, yet p-1 ended earlier. The post order below therefore
            // follows the practice times, not the save order.
            store.save(practice("p-2", 1_700_000_100_000))
            store.save(first)
            val server = Server(accepted = setOf("p-1"))
            // Both records are posted. p-1 is acknowledged, and p-2's 503 gives the batch its
            // RETRY.
            assertEquals(RecordSyncBatch(2, 1, SyncDecision.RETRY), store.syncPending("user-1", { session }, server))
            assertEquals(listOf("p-1", "p-2"), server.posted.map { it["id"] })
            server.posted.clear()
            // Only p-2 is still pending; the synced p-1 is not posted again.
            assertEquals(RecordSyncBatch(1, 0, SyncDecision.RETRY), store.syncPending("user-1", { session }, server))
            assertEquals(listOf("p-2"), server.posted.map { it["id"] })
            // The sync state is not content: saving the synced record again is accepted.
            store.save(first)
        }
    }

    @Test
    fun versionOneDatabaseIsMigratedWithItsRows() {
        // This is the file the store opens. Writing a version-1 schema here first makes the store
        // migrate it.
        val file = context.getDatabasePath("motion-training.db")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE `training_records` (`owner_id` TEXT NOT NULL, `id` TEXT NOT NULL, " +
                    "`exercise_id` TEXT NOT NULL, `started_at` TEXT NOT NULL, `ended_at` TEXT NOT NULL, " +
                    "`valid_samples` INTEGER NOT NULL, `sync_state` TEXT NOT NULL, PRIMARY KEY(`owner_id`, `id`))"
            )
            val insert = "INSERT INTO training_records VALUES (?, ?, ?, ?, ?, ?, ?)"
            // Version-1 rows keep their times as ISO text and carry a PENDING sync state.
            db.execSQL(insert, arrayOf("user-1", "old-1", "squat", "2024-01-01T08:00:00Z", "2024-01-01T08:05:00Z", 30, "PENDING"))
            db.execSQL(insert, arrayOf("user-1", "old-2", "lunge", "2024-01-02T08:00:00Z", "2024-01-02T08:06:00Z", 35, "PENDING"))
            // Setting user_version to 1 is what makes Room see an older database and run its
            // migration.
            db.version = 1
        }
        runBlocking(Dispatchers.IO) {
            RoomPracticeStore(context).use { store ->
                val server = Server(accepted = setOf("old-1", "old-2"))
                // Both migrated rows are pending and acknowledged. Since no post failed, the
                // decision is null.
                assertEquals(RecordSyncBatch(2, 2, null), store.syncPending("user-1", { session }, server))
                // Migrated rows post only the five fields they had. The owner and the sync state
                // are not part of the payload, the times stay as the stored strings, and
                // validSamples is an Int.
                assertEquals(
                    listOf(
                        mapOf("id" to "old-1", "exerciseId" to "squat", "startedAt" to "2024-01-01T08:00:00Z",
                            "endedAt" to "2024-01-01T08:05:00Z", "validSamples" to 30),
                        mapOf("id" to "old-2", "exerciseId" to "lunge", "startedAt" to "2024-01-02T08:00:00Z",
                            "endedAt" to "2024-01-02T08:06:00Z", "validSamples" to 35),
                    ),
                    server.posted,
                )
            }
        }
    }
}
