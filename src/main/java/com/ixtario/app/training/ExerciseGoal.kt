/*
 * Names the four training aims an exercise can target.
 */
package com.ixtario.app.training

enum class ExerciseGoal { MOBILITY, STRENGTH, COORDINATION, STABILITY }
