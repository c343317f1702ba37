/*
 * Difficulty rating for exercises; UNRATED is its only value and the default.
 */
package com.ixtario.app.training

enum class ExerciseDifficulty {
    UNRATED,
}
