package com.ixtario.app.training

/**
 * Only requiresCompanion and additionalEquipment have defaults; camera, detectionRule and
 * limitations are plain text.
 */
data class ExerciseObservation(
    val movement: MovementPattern,
    val joints: Set<ObservedJoint>,
    val laterality: ExerciseLaterality,
    val mode: ObservationMode,
    val camera: String,
    val detectionRule: String,
    val limitations: String,
    val requiresCompanion: Boolean = false,
    val additionalEquipment: Set<ExerciseEquipment> = emptySet(),
)
