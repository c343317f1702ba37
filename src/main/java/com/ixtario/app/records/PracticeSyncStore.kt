/*
 * Syncs an owner's pending records and reports a batch outcome.
 */
package com.ixtario.app.records

interface PracticeSyncStore {
    fun syncPending(
        ownerId: String,
        currentSession: () -> SyncSession?,
        transport: RecordTransport,
    ): RecordSyncBatch
}
