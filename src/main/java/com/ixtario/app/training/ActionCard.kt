/*
 * Bundles a content reference with its cover URL and its parsed exercise.
 */
package com.ixtario.app.training

data class ActionCard(val ref: ContentRef, val cover: String, val exercise: ExerciseDefinition)
