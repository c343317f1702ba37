/*
 * Persists each user's balance assessment results in a Room database as numbered revisions and
 * rebuilds a BackgroundSnapshot by replaying them through appendBackground. Every read and write
 * runs inside one Room transaction, so a failed check rolls back any insert made in it. append
 * adds the next revision locally, while mergeRemote accepts a remotely numbered result only if it
 * matches one already stored or is exactly the next.
 */
package com.ixtario.app.onboarding

import android.content.Context
import androidx.room.Room
import com.ixtario.app.records.canonicalZeros
import java.util.concurrent.Callable

// Room-backed store for a user's balance assessment history; callers receive domain models only.
class RoomBackgroundStore(
    context: Context,
    databaseName: String = DATABASE_NAME,
) : BackgroundRestoreStore, AutoCloseable {
    private val database = Room.databaseBuilder(
        context.applicationContext,
        BackgroundDatabase::class.java,
        databaseName,
    ).build()

    override fun load(userId: String): BackgroundSnapshot {
        emptyBackground(userId)
        return database.runInTransaction(Callable { restore(userId) })
    }

    override fun append(userId: String, result: BalanceAssessmentResult): BackgroundSnapshot {
        emptyBackground(userId)
        return database.runInTransaction(Callable {
            // The row is stored under next.version, which is the number restore expects when it
            // replays this attempt.
            val next = appendBackground(restore(userId), userId, result)
            database.attempts().insert(StoredBalanceAttempt.from(userId, next.version, result))
            next
        })
    }

    override fun mergeRemote(
        userId: String,
        revision: Long,
        result: BalanceAssessmentResult,
    ) {
        database.runInTransaction {
            val current = restore(userId)
            when {
                // An already known revision must be positive and match the stored attempt at index
                // revision - 1 (revision 2 compares attempts[1]) by canonicalZeros; a match writes
                // nothing, and a mismatch throws "Assessment conflict".
                revision <= current.version -> check(
                    revision > 0 &&
                        current.attempts[(revision - 1).toInt()].canonicalZeros() ==
                        result.canonicalZeros(),
                ) { "Assessment conflict" }
                // With current version 3, revision 4 is appended; 5 or higher fails with
                // "Assessment gap".
                revision == current.version + 1 -> {
                    val next = appendBackground(current, userId, result)
                    database.attempts().insert(
                        StoredBalanceAttempt.from(
                            userId,
                            next.version,
                            result,
                        ),
                    )
                }
                else -> error("Assessment gap")
            }
        }
    }

    private fun restore(userId: String): BackgroundSnapshot {
        var current = emptyBackground(userId)
        // Rows must come back in revision order, since any out-of-order, skipped or other user's
        // row fails the check and aborts the whole load.
        database.attempts().load(userId).forEach { stored ->
            check(stored.userId == userId && stored.revision == current.version + 1) {
                "Invalid account background history"
            }
            current = appendBackground(current, userId, stored.toResult())
        }
        return current
    }

    override fun close() = database.close()

    private companion object {
        const val DATABASE_NAME = "motion-background-v1.db"
    }
}
