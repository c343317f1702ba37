package com.ixtario.app.records

import java.time.Instant

/**
 * One training record as it is posted and read back; [metadata] is null for a record that is
 * linked to no plan. Built only through [restore], which checks the fields.
 */
class TrainingRecordPayload private constructor(
    val id: String,
    val exerciseId: String,
    val startedAt: Instant,
    val endedAt: Instant,
    val validSamples: Int,
    val metadata: PracticeRecordMetadata?,
) {
    /**
     * Times are ISO-8601 instant text. The metadata keys are present only when there is metadata,
     * and metrics only when it has metrics.
     */
    fun toFields(): Map<String, Any> = linkedMapOf<String, Any>(
        "id" to id,
        "exerciseId" to exerciseId,
        "startedAt" to startedAt.toString(),
        "endedAt" to endedAt.toString(),
        "validSamples" to validSamples,
    ).apply {
        metadata?.let {
            put("backgroundVersion", it.backgroundVersion)
            put("planId", it.planId)
            put("reps", it.reps)
            it.metrics?.let { metrics -> put("metrics", metrics.fields()) }
        }
    }

    companion object {
        /**
         * Breaking a rule throws IllegalArgumentException: blank ids, an end before the start, or
         * negative valid samples.
         */
        fun restore(
            id: String,
            exerciseId: String,
            startedAt: Instant,
            endedAt: Instant,
            validSamples: Int,
            metadata: PracticeRecordMetadata? = null,
        ): TrainingRecordPayload {
            require(id.isNotBlank() && exerciseId.isNotBlank())
            require(!endedAt.isBefore(startedAt))
            require(validSamples >= 0)
            return TrainingRecordPayload(id, exerciseId, startedAt, endedAt, validSamples, metadata)
        }
    }
}
