/*
 * Immutable snapshot of an exercise session's phase, countdown, repetition count, feedback text
 * and validity.
 */
package com.ixtario.app.training

/**
 * The first five fields are required; the rest default to false, null or an empty list.
 */
data class ExerciseSessionState(
    val phase: ExercisePhase,
    val remainingSeconds: Int,
    val reps: Int,
    val feedback: String,
    val valid: Boolean,
    val needsCorrection: Boolean = false,
    val angles: List<JointAngle> = emptyList(),
    val holdRemainingSeconds: Int? = null,
    val ending: Boolean = false,
    val nextCycleCue: String? = null,
    val introduceMovement: Boolean = false,
    val plannedGuidance: String? = null,
    val observedCorrection: String? = null
)
