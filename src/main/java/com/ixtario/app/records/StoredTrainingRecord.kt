/*
 * A flat copy of one training session with text timestamps and sync state, whose last four fields
 * default to null.
 */
package com.ixtario.app.records

data class StoredTrainingRecord(
    val ownerId: String,
    val id: String,
    val exerciseId: String,
    val startedAt: String,
    val endedAt: String,
    val validSamples: Int,
    val syncState: String,
    val backgroundVersion: String? = null,
    val planId: String? = null,
    val reps: Int? = null,
    val metricsJson: String? = null,
)
