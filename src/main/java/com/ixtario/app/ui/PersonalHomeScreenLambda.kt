package com.ixtario.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class PersonalHomeScreenLambda(
    private val title: String,
    private val target: String,
    private val count: Int?,
    private val imageNote: String,
    private val action: String?,
    private val modifier: Modifier,
    private val previewAvailable: Boolean,
    private val status: String,
    private val onAction: () -> Unit,
    private val completed: Boolean,
    private val highlighted: Boolean,
    private val changed: Int,
    private val changed1: Int,
    private val defaultMask: Int,
) : Function2<Composer?, Int, Unit> {
    
    /**
     * Passes the stored arguments to homeExerciseCardContent in their constructor order, then the
     * composer and force value received here, so changed, changed1 and defaultMask must stay
     * aligned with that function's parameters.
     */
    override fun invoke(composer: Composer?, force: Int) {
        
        return com.ixtario.app.ui.homeExerciseCardContent(
            title,
            target,
            count,
            imageNote,
            action,
            modifier,
            previewAvailable,
            status,
            onAction,
            completed,
            highlighted,
            changed,
            changed1,
            defaultMask,
            composer,
            force,
        )
    }
}
