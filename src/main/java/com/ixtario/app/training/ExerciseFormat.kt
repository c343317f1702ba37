/*
 * Names the three ways an exercise runs: hold, repetition, guided direction.
 */
package com.ixtario.app.training

enum class ExerciseFormat { HOLD, REPETITION, GUIDED_DIRECTION }
