/*
 * Bundles one evaluation of an exercise attempt: validity, feedback text, signal, and optional
 * hold, repetition and angle details.
 */
package com.ixtario.app.training

data class ExerciseFeedbackResult(
    val valid: Boolean,
    val feedback: String,
    val signal: ExerciseSignal = ExerciseSignal.NONE,
    val needsCorrection: Boolean = false,
    val angles: List<JointAngle> = emptyList(),
    val holdRemainingSeconds: Int? = null,
    val completedRepetition: Boolean = false,
    val guidedView: Boolean = false,
)
