/*
 * Fixed set of exercise signals, including squat and left or right lunge positions.
 */
package com.ixtario.app.training

enum class ExerciseSignal {
    NONE,
    HOLD,
    MOVING,
    UPRIGHT,
    SQUAT_LOWERED,
    LUNGE_LEFT,
    LUNGE_RIGHT
}
