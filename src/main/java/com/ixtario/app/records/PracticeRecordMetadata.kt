/*
 * Holds a practice record's link to a background version and plan, with repetition count and
 * optional metrics.
 */
package com.ixtario.app.records

import com.ixtario.app.training.TrainingMetrics

data class PracticeRecordMetadata(
    val backgroundVersion: String,
    val planId: String,
    val reps: Int,
    val metrics: TrainingMetrics? = null,
) {
    /**
     * Construction throws IllegalArgumentException for blank, over-256-character or NUL-containing
     * ids, or negative reps.
     */
    init {
        require(backgroundVersion.isNotBlank() && backgroundVersion.length <= 256)
        require(planId.isNotBlank() && planId.length <= 256)
        require('\u0000' !in backgroundVersion && '\u0000' !in planId)
        require(reps >= 0)
    }
}
