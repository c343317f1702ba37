/*
 * Immutable record of one finished training run, holding its exercise, start and end instants,
 * sample and rep counts, and optional measurements.
 */
package com.ixtario.app.ui

import com.ixtario.app.training.TrainingMetrics
import java.time.Instant

/**
 * Callers may omit the trailing fields, since elapsedMs defaults to 0 and metrics, countingNote
 * and observedMs default to null.
 */
data class TrainingCompletion(
    val exerciseId: String,
    val startedAt: Instant,
    val endedAt: Instant,
    val validSamples: Int,
    val reps: Int,
    val elapsedMs: Long = 0L,
    val metrics: TrainingMetrics? = null,
    val countingNote: String? = null,
    /** Dauer des erkannten Faktenzustands; null = nicht messbar. */
    val observedMs: Long? = null,
)
