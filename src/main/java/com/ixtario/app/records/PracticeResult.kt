/*
 * Holds one finished practice session for a user and checks it on construction: the account ID
 * must be non-blank and at most 256 characters, and the metadata and record payload built from
 * these fields must be accepted.
 */
package com.ixtario.app.records

import com.ixtario.app.training.TrainingMetrics
import java.time.Instant

data class PracticeResult(
    val id: String,
    val userId: String,
    val exerciseId: String,
    val backgroundVersion: String,
    val planId: String,
    val startedAtEpochMs: Long,
    val endedAtEpochMs: Long,
    val validSamples: Int,
    val reps: Int,
    val metrics: TrainingMetrics? = null,
) {
    init {
        require(userId.isNotBlank() && userId.length <= 256) { "A stable account ID is required" }
        // The metadata object is thrown away, so this line only matters for whether its
        // construction throws.
        PracticeRecordMetadata(backgroundVersion, planId, reps)
        // For example, start 1000 and end 999 fails, while equal start and end passes.
        require(startedAtEpochMs >= 0 && endedAtEpochMs >= startedAtEpochMs) { "Invalid practice timestamps" }
        // The restored payload is also discarded, so this call serves only as a check on the
        // record fields.
        TrainingRecordPayload.restore(
            id,
            exerciseId,
            Instant.ofEpochMilli(startedAtEpochMs),
            Instant.ofEpochMilli(endedAtEpochMs),
            validSamples,
        )
    }
}
