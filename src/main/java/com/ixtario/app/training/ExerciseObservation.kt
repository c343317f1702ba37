package com.ixtario.app.training

/**
 * Only requiresCompanion and additionalEquipment have defaults; cameraView, poseThreshold and
 * validationLimit are plain text.
 */
data class ExerciseObservation(
    val movement: MovementPattern,
    val joints: Set<ObservedJoint>,
    val laterality: ExerciseLaterality,
    val mode: ObservationMode,
    val cameraView: String,
    val poseThreshold: String,
    val validationLimit: String,
    val requiresCompanion: Boolean = false,
    val additionalEquipment: Set<ExerciseEquipment> = emptySet(),
)
