/*
 * Names the body positions an exercise can be performed in.
 */
package com.ixtario.app.training

enum class ExercisePosture { SEATED, STANDING, SUPINE, PRONE, SIDE_LYING }
