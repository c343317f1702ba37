/*
 * Groups three content references, a cover string and an exercise for one preview.
 */
package com.ixtario.app.training

data class PreviewLesson(
    val scheme: ContentRef,
    val requested: ContentRef,
    val actual: ContentRef,
    val cover: String,
    val exercise: ExerciseDefinition,
)
