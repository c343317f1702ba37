/*
 * An immutable record that pairs id and exerciseId with a title, a target and a completed flag.
 */
package com.ixtario.app.onboarding

data class PlannedExercise(
    val id: String,
    val exerciseId: String,
    val title: String,
    val target: String,
    val completed: Boolean,
)
