package com.ixtario.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.LifecycleOwner

/**
 * Composable content that forwards its arguments to exerciseVideoOverlay in declaration order. It
 * takes no saved position state, unlike ExerciseVideoLambda2.
 */
internal class ExerciseVideoLambda5(private val owner: LifecycleOwner, private val points: List<String>, private val learningMode: Boolean, private val modifier: Modifier, private val rotation: Int?, private val onClose: () -> Unit, private val handTracking: Boolean, private val liveRequested: Boolean, private val playbackActive: Boolean?, private val autoPlay: Boolean, private val muted: Boolean) : @Composable () -> Unit {
    @Composable override fun invoke() {
        exerciseVideoOverlay(
            owner,
            points,
            learningMode,
            modifier,
            rotation,
            onClose,
            handTracking,
            liveRequested,
            playbackActive,
            autoPlay,
            muted
        )
    }
}
