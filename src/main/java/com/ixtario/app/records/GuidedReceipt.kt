package com.ixtario.app.records

import java.time.Instant

/**
 * Receipt of one finished guided practice. [practiceMs] is the guided time the session counted;
 * [slotId] is null for a run that belongs to no assigned slot.
 */
data class GuidedReceipt(
    val id: String,
    val exerciseId: String,
    val actionVersion: Int,
    val catalogRevision: Int,
    val startedAt: Instant,
    val endedAt: Instant,
    val practiceMs: Long,
    val slotId: String? = null,
)
