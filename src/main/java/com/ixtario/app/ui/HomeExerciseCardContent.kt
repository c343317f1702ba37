package com.ixtario.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class HomeExerciseCardContent(
    private val title: String,
    private val target: String,
    private val image: Int?,
    private val imageNote: String,
    private val action: String?,
    private val modifier: Modifier,
    private val previewAvailable: Boolean,
    private val status: String,
    private val onAction: () -> Unit,
    private val completed: Boolean,
    private val wide: Boolean,
) {
    /**
     * Passes the stored arguments to homeExerciseCardContent in their constructor order, so the
     * fields must stay aligned with that function's parameters.
     */
    @Composable
    operator fun invoke() {
        homeExerciseCardContent(
            title,
            target,
            image,
            imageNote,
            action,
            modifier,
            previewAvailable,
            status,
            onAction,
            completed,
            wide,
        )
    }
}
