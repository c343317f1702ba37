/*
 * Turns syncDecision inputs into expected decisions. The inputs are the record's owner, the
 * signed-in account, the record id, the reply status, the acknowledged id and the result word. A
 * 201 "created" or 200 "existing" for the same id counts as synced. A 503 or a missing reply is
 * retried, and 409 is a conflict. 401, 403 and 422 each map to their own refusal. A mismatched id
 * or a mismatched result word is a protocol error. The account checks win over a successful reply.
 */
package com.ixtario.app.records

import org.junit.Assert.assertEquals
import org.junit.Test

class RecordSyncTest {
    /** The decision for a reply to record rec-1 of u1, posted while u1 is signed in. */
    private fun reply(status: Int?, id: String? = null, result: String? = null) =
        syncDecision("u1", "u1", "rec-1", status, id, result)

    @Test
    fun `server replies map to sync decisions`() {
        assertEquals(SyncDecision.SYNCED, reply(201, "rec-1", "created"))
        assertEquals(SyncDecision.SYNCED, reply(200, "rec-1", "existing"))
        assertEquals(SyncDecision.RETRY, reply(503))
        // A null status stands for no reply at all, and it is retried like a 503.
        assertEquals(SyncDecision.RETRY, reply(null))
        assertEquals(SyncDecision.CONFLICT, reply(409))
    }

    @Test
    fun `refusals, mismatched acknowledgements and another account are never synced`() {
        assertEquals(SyncDecision.AUTH_REQUIRED, reply(401))
        assertEquals(SyncDecision.ACCESS_DENIED, reply(403))
        assertEquals(SyncDecision.REJECTED, reply(422))
        assertEquals(SyncDecision.PROTOCOL_ERROR, reply(201, "rec-2", "created"))
        // The result word must match the status: 201 pairs with "created", so "existing" on a 201
        // is refused.
        assertEquals(SyncDecision.PROTOCOL_ERROR, reply(201, "rec-1", "existing"))
        // With no one signed in, even a correct 201 acknowledgement is not SYNCED.
        assertEquals(SyncDecision.AUTH_REQUIRED, syncDecision("u1", null, "rec-1", 201, "rec-1", "created"))
        assertEquals(SyncDecision.ACCOUNT_CHANGED, syncDecision("u1", "u2", "rec-1", 201, "rec-1", "created"))
        // A blank owner is refused before the reply is considered.
        assertEquals(SyncDecision.PROTOCOL_ERROR, syncDecision(" ", "u1", "rec-1", 201, "rec-1", "created"))
    }
}
