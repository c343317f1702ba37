/*
 * Holds one exercise's catalog data and derives the observation setup, total equipment, category
 * label and timings from it, with timings delegated to pacing using the exercise's group.
 */
package com.ixtario.app.training

data class ExerciseDefinition(
    val id: String,
    val name: String,
    val description: String,
    val steps: String,
    val completionMotion: String,
    val precautions: List<String>,
    val posture: ExercisePosture,
    val pacing: ExercisePacing,
    val videos: List<String>,
    val group: ExerciseCategory,
    val purposes: Set<ExerciseGoal>,
    val format: ExerciseFormat,
    val requiredEquipment: Set<ExerciseEquipment>,
    val optionalEquipment: Set<ExerciseEquipment> = emptySet(),
    val difficulty: ExerciseDifficulty = ExerciseDifficulty.UNRATED,
    val contentGuide: ContentGuide? = null,
) {
    /**
     * Recomputed on every read; without a guide the observation is looked up from
     * ExerciseObservations by id.
     */
    val observation: ExerciseObservation
        get() = if (contentGuide == null) {
            ExerciseObservations.forId(id)
        } else {
            // Guided content is followed along without measured judgement.
            ExerciseObservation(
                MovementPattern.GUIDANCE_ONLY,
                emptySet(),
                ExerciseLaterality.UNSPECIFIED,
                ObservationMode.GUIDED,
                "",
                "按方案跟练，不作实测判断。",
                "不提供次数、角度或评分。",
            )
        }

    /**
     * Optional equipment is left out; only the required set plus whatever the observation adds.
     */
    val equipment: Set<ExerciseEquipment>
        get() = requiredEquipment + observation.additionalEquipment

    val category: String get() = group.label

    val sessionSeconds: Int get() = pacing.planned(group)

    /**
     * Active time, which setSeconds splits by pacing.sets with integer division, so 100 seconds
     * over 3 sets gives 33 per set.
     */
    val durationSeconds: Int get() = pacing.active(group)

    /** One active set. */
    val setSeconds: Int get() = durationSeconds / pacing.sets
}
