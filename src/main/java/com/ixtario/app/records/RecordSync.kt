/*
 * Uploads one record with the current session token, and checks the session before and after the
 * post so an account switch during the request is never reported as success.
 */
package com.ixtario.app.records

import java.io.IOException

/**
 * A null return means the session is unchanged. Any difference in user, token or generation counts
 * as an account change.
 */
fun syncSessionChange(before: SyncSession, after: SyncSession?): SyncDecision? {
    if (after == null || after.userId.isBlank() || after.token.isBlank()) return SyncDecision.AUTH_REQUIRED
    return if (
        before.userId != after.userId || before.token != after.token || before.generation != after.generation
    ) SyncDecision.ACCOUNT_CHANGED else null
}

fun syncRecord(
    ownerId: String,
    record: TrainingRecordPayload,
    currentSession: () -> SyncSession?,
    transport: RecordTransport,
): SyncDecision {
    val session = currentSession()
    if (session == null || session.userId.isBlank() || session.token.isBlank()) return SyncDecision.AUTH_REQUIRED
    if (ownerId.isBlank()) return SyncDecision.PROTOCOL_ERROR
    if (ownerId != session.userId) {
        return SyncDecision.ACCOUNT_CHANGED
    }
    val response = try {
        transport.post(session.token, record.toFields())
    } catch (_: IOException) {
        null
    }
    val after = currentSession()
    syncSessionChange(session, after)?.let { return it }
    // At this point, after is non-null with a non-blank token, because syncSessionChange returned
    // null.
    val currentUserId = after?.takeIf { it.token.isNotBlank() }?.userId
    return syncDecision(
        ownerId = ownerId,
        currentUserId = currentUserId,
        recordId = record.id,
        httpStatus = response?.status,
        ackId = response?.id,
        ackStatus = response?.result,
    )
}
