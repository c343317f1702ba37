/*
 * Lays out the capture preview overlay: an optional countdown centred in the box and, only in full
 * screen, a translucent demo panel pinned to the top-right corner. Both sizes come from the box
 * constraints, and the countdown's area shrinks by the panel width plus 8dp so the two never
 * overlap.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ExerciseTrainingCapturePreview(
    wide: Boolean,
    countdown: Pair<String, Int>?,
    fullScreenState: MutableState<Boolean>,
    demo: @Composable (Modifier) -> Unit,
) {
    val fullScreen by fullScreenState
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Panel width is capped at 32% of the available width; e.g. maxWidth 500dp and wide gives
        // min(220, 160) = 160dp.
        val demoWidth = minOf(if (wide) 220.dp else 180.dp, maxWidth * 0.32f)
        // In full screen the countdown must leave room for the demo panel on the right.
        val countdownSize = minOf(
            136.dp,
            maxHeight,
            if (fullScreen) maxWidth - demoWidth - 8.dp else maxWidth,
        ).coerceAtLeast(0.dp)
        // A null countdown draws nothing; the end padding mirrors the subtraction in
        // countdownSize, shifting the centre left of the panel.
        countdown?.let { (text, number) ->
            Box(
                Modifier.fillMaxSize().padding(end = if (fullScreen) demoWidth + 8.dp else 0.dp),
                contentAlignment = Alignment.Center,
            ) {
                TrainingStageCountdown(text, number, Modifier.size(countdownSize))
            }
        }
        if (fullScreen) {
            // Height aims for 4:3 of the width, limited by the height left under the 8dp top
            // padding and clamped at zero.
            Surface(
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 8.dp)
                    .width(demoWidth).height(minOf(demoWidth * 0.75f, maxHeight - 8.dp).coerceAtLeast(0.dp)),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
                content = { demo(Modifier.fillMaxSize()) },
            )
        }
    }
}
