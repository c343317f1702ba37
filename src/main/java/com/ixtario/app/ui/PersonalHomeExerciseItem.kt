/*
 * Renders one planned exercise as a fixed-width home card. The card's image comes from the
 * browseExercises entry whose id matches the plan, and its completion status is shown only when
 * such an entry exists.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.ixtario.app.onboarding.PlannedExercise

/**
 * firstOrNull scans browseExercises on every recomposition, and the first match wins if ids
 * repeat.
 */
@Composable
internal fun LazyItemScope.PersonalHomeExercise(
    planned: PlannedExercise,
    cardWidth: Dp,
    isWide: Boolean,
    onExerciseClick: (PlannedExercise) -> Unit
) {
    // Browse catalogue entry for this planned exercise, used for its image
    val catalogEntry = browseExercises.firstOrNull { it.id == planned.exerciseId }
    // With no catalogue match, the image is null and the status is hidden. onClick is remembered
    // per callback and plan, so the lambda is rebuilt only when either one changes.
    HomeExerciseCard(
        label = planned.title,
        subtitle = planned.target,
        image = catalogEntry?.image,
        status = if (planned.completed) "已完成" else "未完成",
        imageNote = "动作示意",
        modifier = Modifier.width(cardWidth),
        wide = isWide,
        actionLabel = null,
        onClick = remember(onExerciseClick, planned) { { onExerciseClick(planned) } },
        completed = planned.completed,
        showStatus = catalogEntry != null
    )
}
