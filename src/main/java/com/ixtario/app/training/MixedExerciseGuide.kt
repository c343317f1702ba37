package com.ixtario.app.training

data class MixedExerciseGuide(
    val number: String,
    val name: String,
    val category: ExerciseCategory,
    val posture: ExercisePosture,
    val preparationSeconds: Int,
    val sets: Int,
    val endingSeconds: Int,
    val holdSeconds: Int,
    val equipment: Set<ExerciseEquipment>,
    val preparation: String,
    val steps: List<String>,
    val reminder: String,
    val rest: String,
    val camera: String,
) {
    /**
     * Dots become dashes, so number "2.4.1" gives id "exercise-2-4-1"; it is computed once at
     * construction.
     */
    val id = "exercise-${number.replace('.', '-')}"
    val pacing get() = ExercisePacing(preparationSeconds, sets, endingSeconds)
    /**
     * Integer division drops the remainder; sets must be nonzero or this throws
     * ArithmeticException.
     */
    val setSeconds get() = pacing.active(category) / sets
    val totalSeconds get() = pacing.planned(category)
    val handTracking get() = number in setOf("2.4.1", "2.4.2")
    val guidedOnly get() = number in setOf("2.1.6", "2.1.4")
    /**
     * Numbers must match exactly as strings; a guide in either list is not scored.
     */
    val scored get() = !guidedOnly && !handTracking

    fun definition(): ExerciseDefinition {
        return ExerciseDefinition(
            id,
            name,
            steps.joinToString(""),
            preparation + camera,
            preparation + camera,
            listOf("只在舒适范围内练习，不适时停止。", reminder),
            posture,
            pacing,
            listOf("https://media.example/$number.mp4"),
            category,
            setOf(ExerciseGoal.MOBILITY, ExerciseGoal.COORDINATION),
            if (guidedOnly) ExerciseFormat.GUIDED_DIRECTION else ExerciseFormat.REPETITION,
            equipment,
        )
    }
}
