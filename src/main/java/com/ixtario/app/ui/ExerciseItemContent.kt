/*
 * Renders the exercise at index i of a lazy list as a HomeExerciseCard of width cardWidth. It
 * passes the card the exercise's name, description, image and category, and reports clicks through
 * onExercise with that exercise.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

@Composable
internal fun LazyItemScope.ExerciseItemContent(
    items: List<BrowseExercise>,
    cardWidth: Dp,
    wide: Boolean,
    signedIn: Boolean,
    onExercise: (BrowseExercise) -> Unit,
    i: Int
) {
    val exercise = items[i]
    // actionLabel is null whenever signedIn is true.
    HomeExerciseCard(
        modifier = Modifier.width(cardWidth),
        wide = wide,
        title = exercise.name,
        description = exercise.description,
        imageRes = exercise.image,
        category = exercise.category,
        imageNote = "动作示意 · 跟练指导",
        actionLabel = if (signedIn) null else "查看动作",
        onClick = { onExercise(exercise) }
    )
}
