/*
 * Outcome of one sync pass, with the stop reason left null when every record synced.
 */
package com.ixtario.app.records

data class RecordSyncBatch(
    val attempted: Int,
    val synced: Int,
    val stoppedBy: SyncDecision?,
    val moreHistory: Boolean = false,
)
