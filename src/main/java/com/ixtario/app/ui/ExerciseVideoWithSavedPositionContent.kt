/*
 * Packs one call of exerciseVideoWithSavedPosition into a composable lambda object whose arguments
 * are fixed at construction. The call can then be handed over as content and runs each time that
 * content is composed.
 */
package com.ixtario.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.LifecycleOwner

/**
 * Composable content that forwards its arguments to exerciseVideoWithSavedPosition in declaration
 * order. It takes no saved position state, unlike ExerciseVideoLayoutContent.
 */
internal class ExerciseVideoWithSavedPositionContent(private val owner: LifecycleOwner, private val videoUrls: List<String>, private val enabled: Boolean, private val modifier: Modifier, private val fallbackResId: Int?, private val onCompleted: () -> Unit, private val playing: Boolean, private val demoMode: Boolean, private val showOverlayMessage: Boolean?, private val mirrored: Boolean, private val immersive: Boolean) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Positional arguments: enabled, playing, demoMode, mirrored and immersive are all
        // Boolean, so swapping any two still compiles.
        exerciseVideoWithSavedPosition(
            owner,
            videoUrls,
            enabled,
            modifier,
            fallbackResId,
            onCompleted,
            playing,
            demoMode,
            showOverlayMessage,
            mirrored,
            immersive
        )
    }
}
