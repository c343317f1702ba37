/*
 * Derives planned and active exercise durations, in seconds, from pacing values.
 */
package com.ixtario.app.training

data class ExercisePacing(
    val preparation: Int,
    val sets: Int,
    val ending: Int,
    val rest: Int = 10,
    val workSeconds: Int? = null,
) {
    /**
     * For example, preparation 5, ending 5, workSeconds 30, sets 3 and rest 10 give 5+5+90+20=120;
     * without workSeconds, the result is a fixed 300 or 180.
     */
    fun planned(group: ExerciseCategory): Int = workSeconds?.let { preparation + ending + it * sets + rest * (sets - 1) }
        ?: when (group) {
        ExerciseCategory.UPPER_LIMB, ExerciseCategory.HAND -> 300
        else -> 180
    }

    /**
     * With workSeconds given, this equals workSeconds × sets.
     */
    fun active(group: ExerciseCategory): Int = planned(group) - preparation - ending - rest * (sets - 1)
}
