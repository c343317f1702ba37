/*
 * Syncs stored records one at a time. syncPendingRecords takes a page of pending rows and hands
 * each to syncStoredRecord. That function rebuilds the payload from the stored row, posts it,
 * rechecks the session and then marks the row acknowledged.
 */
package com.ixtario.app.records

import java.io.IOException
import java.time.Instant

fun syncStoredRecord(
    dao: TrainingRecordDao,
    ownerId: String,
    id: String,
    currentSession: () -> SyncSession?,
    transport: RecordTransport,
): SyncDecision {
    val before = currentSession()
    if (before == null || before.userId.isBlank() || before.token.isBlank()) {
        return SyncDecision.AUTH_REQUIRED
    }
    if (ownerId.isBlank()) return SyncDecision.PROTOCOL_ERROR
    if (before.userId != ownerId) return SyncDecision.ACCOUNT_CHANGED
    val stored = dao.find(ownerId, id) ?: return SyncDecision.PROTOCOL_ERROR
    // Only rows still PENDING are sent. A row that is already synced or in another state counts as
    // a protocol error.
    if (stored.syncState != "PENDING") return SyncDecision.PROTOCOL_ERROR
    val payload = try {
        // Metadata is either fully absent or fully present. If only some of it is set,
        // requireNotNull throws, and the catch below turns that into PROTOCOL_ERROR.
        val metadata = if (stored.backgroundVersion == null && stored.planId == null && stored.reps == null) {
            null
        } else {
            PracticeRecordMetadata(
                requireNotNull(stored.backgroundVersion),
                requireNotNull(stored.planId),
                requireNotNull(stored.reps),
                stored.metricsJson?.let(::parseTrainingMetrics),
            )
        }
        TrainingRecordPayload.restore(
            stored.id,
            stored.exerciseId,
            Instant.parse(stored.startedAt),
            Instant.parse(stored.endedAt),
            stored.validSamples,
            metadata,
        )
    } catch (_: Exception) {
        // Bad timestamps, metrics JSON that will not parse, or a rejected payload all end up here.
        return SyncDecision.PROTOCOL_ERROR
    }
    val response = try {
        transport.post(before.token, payload.toFields())
    } catch (_: IOException) {
        null
    }
    val after = currentSession()
    syncSessionChange(before, after)?.let { return it }
    val currentUserId = after?.takeIf { it.token.isNotBlank() }?.userId
    val result = syncDecision(
        ownerId,
        currentUserId,
        id,
        response?.status,
        response?.id,
        response?.result,
    )
    if (result != SyncDecision.SYNCED) return result
    // acknowledge must change exactly one row. If it does not, the row is re-read, and it still
    // counts as SYNCED if it already shows that state.
    if (dao.acknowledge(ownerId, currentUserId, id, response?.status, response?.id, response?.result) != 1) {
        return if (dao.find(ownerId, id)?.syncState == "SYNCED") SyncDecision.SYNCED else SyncDecision.PROTOCOL_ERROR
    }
    return SyncDecision.SYNCED
}

fun syncPendingRecords(
    dao: TrainingRecordDao,
    ownerId: String,
    currentSession: () -> SyncSession?,
    transport: RecordTransport,
    limit: Int = 20,
): RecordSyncBatch {
    // A limit outside 1..100 throws IllegalArgumentException.
    require(limit in 1..100)
    val before = currentSession()
    if (before == null || before.userId.isBlank() || before.token.isBlank()) {
        return RecordSyncBatch(0, 0, SyncDecision.AUTH_REQUIRED)
    }
    if (ownerId.isBlank()) return RecordSyncBatch(0, 0, SyncDecision.PROTOCOL_ERROR)
    if (before.userId != ownerId) return RecordSyncBatch(0, 0, SyncDecision.ACCOUNT_CHANGED)
    var attempted = 0
    var synced = 0
    // Before each record, the session is compared with the one taken at the start, so a sign-out
    // stops the batch between uploads.
    dao.pending(ownerId, limit).forEach { record ->
        syncSessionChange(before, currentSession())?.let {
            return RecordSyncBatch(attempted, synced, it)
        }
        val result = syncStoredRecord(dao, ownerId, record.id, currentSession, transport)
        // Only records that were handed to syncStoredRecord are counted. The first non-SYNCED
        // result ends the batch.
        attempted++
        if (result != SyncDecision.SYNCED) return RecordSyncBatch(attempted, synced, result)
        synced++
    }
    // One more pending row is fetched to set moreHistory. For example, with limit 20, 20 synced
    // and 5 still pending, the result is (20, 20, null, true).
    return RecordSyncBatch(attempted, synced, null, dao.pending(ownerId, 1).isNotEmpty())
}
