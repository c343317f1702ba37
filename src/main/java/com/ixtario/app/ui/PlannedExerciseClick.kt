package com.ixtario.app.ui

import com.ixtario.app.onboarding.PlannedExercise

// Click handler that opens the given planned exercise by its id
internal fun plannedExerciseClick(
    item: PlannedExercise,
    onExercise: (String) -> Unit,
): () -> Unit = {
        onExercise(item.exerciseId)
}
