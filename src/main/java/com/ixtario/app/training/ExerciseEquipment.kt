/*
 * Kinds of equipment an exercise may require, accept optionally, or have added by observation.
 */
package com.ixtario.app.training

enum class ExerciseEquipment {
    STABLE_CHAIR,
    BACKREST,
    TABLE,
    STABLE_SUPPORT,
    FLAT_BED_OR_MAT,
    EXERCISE_BALL,
    LIGHT_ROD,
    LIGHT_DUMBBELL,
    CLOTH,
    FIXED_WALL,
    SOFT_SUPPORT,
    HAND_BOARD,
}
