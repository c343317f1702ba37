/*
 * Describes one numbered upper-limb exercise and converts it into an ExerciseDefinition. The
 * dotted number and level drive the derived timing, hand-only status and scoring; pacing bundles
 * the timing, and definition() reads pacing, category and format from those same properties.
 */
package com.ixtario.app.training

class UpperLimbGuide(
    id: String,
    val name: String,
    val level: String,
    val posture: ExercisePosture,
    val preparation: String,
    val voiceMovementSteps: List<String>,
    val securedTextBeforeMovement: String,
    val securedTextAfterMovement: String,
    val support: String
) {
    val number = id
    /**
     * Dots in the raw number become dashes, so "1.1.3" yields "upper-1-1-3".
     */
    val id = "upper-${number.replace('.', '-')}"
    val preparationSeconds get() = if (level == "A") 10 else 15
    /**
     * Order matters: 1.1.3 gets 5, hand-only moves 4 at any level, else A 3, B 4, other levels 5.
     */
    val sets get() = if (number == "1.1.3") 5 else if (handOnly) 4 else when (level) { "A" -> 3; "B" -> 4; else -> 5 }
    val pacing get() = ExercisePacing(preparationSeconds, sets, endingSeconds)
    /**
     * Integer division, so any remainder of active time is dropped per set.
     */
    val setSeconds get() = pacing.active(ExerciseCategory.UPPER_LIMB) / sets
    val endingSeconds get() = if (level == "B" && !handOnly) 15 else 10
    // 只用到手部的动作
    val handOnly get() = number in setOf("1.3.9", "1.4.3", "1.4.4")
    val holdSeconds get() = when (number) { "1.1.4" -> 5; "1.1.1", "1.1.2", "1.1.6", "1.1.8", "1.4.8", "1.4.9", "1.4.11", "1.4.12" -> 10; else -> 2 }
    val scored get() = UpperLimbTracker.pathFor(number) != null || number in setOf("1.4.6", "1.4.12")

    fun definition() = ExerciseDefinition(
        id,
        name,
        voiceMovementSteps.joinToString(""),
        preparation + support,
        preparation + UpperLimbGuidance.camera(number),
        listOf("只在舒适范围内练习，不适时停止。", securedTextBeforeMovement),
        posture,
        pacing,
        listOf("https://media.example/$number.mp4"),
        if (handOnly) ExerciseCategory.HAND else ExerciseCategory.UPPER_LIMB,
        setOf(ExerciseGoal.MOBILITY, ExerciseGoal.COORDINATION),
        if (UpperLimbTracker.pathFor(number) != null) ExerciseFormat.REPETITION else ExerciseFormat.GUIDED_DIRECTION,
        when (posture) {
            ExercisePosture.SEATED -> setOf(ExerciseEquipment.STABLE_CHAIR)
            ExercisePosture.SUPINE, ExercisePosture.PRONE -> setOf(ExerciseEquipment.FLAT_BED_OR_MAT)
            else -> emptySet()
        }
    )
}
