/*
 * Names the stages an exercise session passes through, including pause and finish.
 */
package com.ixtario.app.training

enum class ExercisePhase { PREPARING, ACTIVE, REST, PAUSED, FINISHED }
