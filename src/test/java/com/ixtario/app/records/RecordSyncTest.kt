package com.ixtario.app.records

import java.io.IOException
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class RecordSyncTest {
    private val record = TrainingRecordPayload.restore(
        "rec-1", "squat", Instant.parse("2025-03-10T08:00:00Z"), Instant.parse("2025-03-10T08:03:00Z"), 42,
    )

    /** A server that answers every post with [reply], or fails the connection when it is null. */
    private fun server(reply: SyncResponse?, posted: MutableList<Pair<String, Map<String, Any>>> = mutableListOf()) =
        object : RecordTransport {
            override fun post(token: String, fields: Map<String, Any>): SyncResponse {
                posted += token to fields
                return reply ?: throw IOException("connection reset")
            }
        }

    private fun sync(reply: SyncResponse?, session: () -> SyncSession? = { SyncSession("u1", "t1") }) =
        syncRecord("u1", record, session, server(reply))

    @Test
    fun `server replies map to sync decisions`() {
        val posted = mutableListOf<Pair<String, Map<String, Any>>>()
        assertEquals(SyncDecision.SYNCED, syncRecord("u1", record, { SyncSession("u1", "t1") }, server(SyncResponse(201, "rec-1", "created"), posted)))
        assertEquals("t1" to "rec-1", posted.single().let { it.first to it.second["id"] })
        assertEquals(SyncDecision.SYNCED, sync(SyncResponse(200, "rec-1", "existing")))
        assertEquals(SyncDecision.RETRY, sync(SyncResponse(503, null, null)))
        assertEquals(SyncDecision.RETRY, sync(null))
        assertEquals(SyncDecision.CONFLICT, sync(SyncResponse(409, null, null)))
    }

    @Test
    fun `refusals, mismatched acknowledgements and a session change are never synced`() {
        assertEquals(SyncDecision.AUTH_REQUIRED, sync(SyncResponse(401, null, null)))
        assertEquals(SyncDecision.ACCESS_DENIED, sync(SyncResponse(403, null, null)))
        assertEquals(SyncDecision.REJECTED, sync(SyncResponse(422, null, null)))
        assertEquals(SyncDecision.PROTOCOL_ERROR, sync(SyncResponse(201, "rec-2", "created")))
        assertEquals(SyncDecision.PROTOCOL_ERROR, sync(SyncResponse(201, "rec-1", "existing")))
        assertEquals(SyncDecision.AUTH_REQUIRED, sync(SyncResponse(201, "rec-1", "created")) { null })
        assertEquals(SyncDecision.ACCOUNT_CHANGED, sync(SyncResponse(201, "rec-1", "created")) { SyncSession("u2", "t2") })
        val sessions = ArrayDeque(listOf(SyncSession("u1", "t1"), SyncSession("u1", "t1", generation = 1)))
        assertEquals(SyncDecision.ACCOUNT_CHANGED, sync(SyncResponse(201, "rec-1", "created")) { sessions.removeFirst() })
        assertEquals(SyncDecision.PROTOCOL_ERROR, syncDecision(" ", "u1", "rec-1", 201, "rec-1", "created"))
        assertEquals(SyncDecision.ACCOUNT_CHANGED, syncDecision("u1", "u2", "rec-1", 201, "rec-1", "created"))
    }
}
