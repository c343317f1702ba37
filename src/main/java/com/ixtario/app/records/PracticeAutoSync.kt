package com.ixtario.app.records

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the practice-history sync one pass at a time.
 * Requests made while one pass is running collapse: only the latest pending
 * session is remembered and run once the current pass ends.
 * [awaitIdle] suspends until the whole chain (including queued re-runs) is done.
 */
class PracticeAutoSync(
    private val scope: CoroutineScope,
    private val store: PracticeSyncStore,
    private val currentSession: () -> SyncSession?,
    private val transport: RecordTransport,
    private val coordinate: suspend (() -> RecordSyncBatch) -> RecordSyncBatch =
        { work -> withContext(Dispatchers.IO) { work() } },
    private val onBatch: suspend (SyncSession, RecordSyncBatch) -> Unit = { _, _ -> },
) {
    private var running: Job? = null
    private var pending: SyncSession? = null

    /** The newest pass's result. */
    var lastResult: RecordSyncBatch? = null
        private set

    fun request(ownerId: String) {
        // Requests with no session, another user's session or a blank token are dropped before
        // anything is queued.
        val session = currentSession() ?: return
        if (session.userId != ownerId || session.token.isBlank()) return
        // Overwrites any earlier pending session, so only the latest request is kept.
        pending = session
        // A live pass picks up the new pending session when its loop reaches the next turn.
        if (running?.isActive == true) return
        running = scope.launch {
            while (true) {
                val queued = pending ?: break
                pending = null
                // Skip a queued session that no longer matches the live one.
                if (syncSessionChange(queued, currentSession()) != null) continue
                val batch = try {
                    coordinate {
                        store.syncPending(
                            ownerId = queued.userId,
                            currentSession = {
                                val live = currentSession()
                                if (live == null || !scope.isActive || syncSessionChange(queued, live) != null) null
                                else live
                            },
                            transport = transport,
                        )
                    }
                } catch (c: CancellationException) {
                    // Rethrown so that cancelling the job stops the loop instead of being recorded
                    // as a RETRY batch.
                    throw c
                } catch (e: Exception) {
                    RecordSyncBatch(0, 0, SyncDecision.RETRY)
                }
                // A pass whose session changed meanwhile leaves lastResult and onBatch untouched.
                if (syncSessionChange(queued, currentSession()) == null) {
                    lastResult = batch
                    onBatch(queued, batch)
                    // More history remains and nothing stopped the pass:
                    // queue another pass for the same session.
                    if (batch.moreHistory && batch.stoppedBy == null && pending == null) {
                        pending = queued
                    }
                }
            }
        }
    }

    suspend fun awaitIdle() {
        // Loops because a new job may have been launched while the previous one was being joined.
        while (running?.isActive == true) running?.join()
    }
}
