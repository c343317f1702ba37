/*
 * Holds one exercise's texts, timing and equipment and packs them into an ExerciseDefinition.
 * Derived properties use getters, so pacing, timings and flags are recomputed from constructor
 * values on every read.
 */
package com.ixtario.app.training

class MixedExerciseGuide(
    id: String,
    val title: String,
    val category: ExerciseCategory,
    val posture: ExercisePosture,
    val preparationSeconds: Int,
    val sets: Int,
    val endingSeconds: Int,
    val holdSeconds: Int,
    val requiredEquipment: Set<ExerciseEquipment>,
    val beforeStart: String,
    val demoSteps: List<String>,
    val stopStandard: String,
    val recoveryText: String,
    val cameraPlacement: String,
) {
    /**
     * Keeps the dotted constructor id, because the property below reuses that name.
     */
    val number = id
    /**
     * For example "2.4.1" becomes "exercise-2-4-1".
     */
    val id = "exercise-${number.replace('.', '-')}"
    val pacing get() = ExercisePacing(preparationSeconds, sets, endingSeconds)
    /**
     * Spreads the category's active time evenly over the sets.
     */
    val setSeconds get() = pacing.active(category) / sets
    val totalSeconds get() = pacing.planned(category)
    val handTracking get() = number in setOf("2.4.1", "2.4.2")
    /**
     * Guided exercises also get GUIDED_DIRECTION format in definition().
     */
    val guidedOnly get() = number in setOf("2.1.6", "2.1.4")
    /**
     * True only when the number is in neither list above.
     */
    val scored get() = !guidedOnly && !handTracking

    /**
     * Both instruction texts are beforeStart plus cameraPlacement, and every join uses no
     * separator.
     */
    fun definition(): ExerciseDefinition {
        return ExerciseDefinition(
            id,
            title,
            demoSteps.joinToString(""),
            beforeStart + cameraPlacement,
            beforeStart + cameraPlacement,
            listOf("只在舒适范围内练习，不适时停止。", stopStandard),
            posture,
            pacing,
            listOf("https://media.example/$number.mp4"),
            category,
            setOf(ExerciseGoal.MOBILITY, ExerciseGoal.COORDINATION),
            if (guidedOnly) ExerciseFormat.GUIDED_DIRECTION else ExerciseFormat.REPETITION,
            requiredEquipment,
        )
    }
}
