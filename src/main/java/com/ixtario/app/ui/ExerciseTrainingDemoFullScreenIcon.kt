/*
 * Shows the demonstration's full-screen toggle icon, picking the exit or enter drawable and
 * content description from the shared flag, always tinted white.
 */
package com.ixtario.app.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.ixtario.app.R

@Composable
internal fun ExerciseTrainingDemoFullScreenIcon(demoFullScreenState: MutableState<Boolean>) {
    // The delegated read subscribes the icon to the state, so toggling it anywhere redraws the
    // icon.
    val demoFullScreen by demoFullScreenState
    Icon(
        painterResource(
            if (demoFullScreen) {
                R.drawable.ic_fullscreen_exit
            } else {
                R.drawable.ic_fullscreen
            },
        ),
        contentDescription = if (demoFullScreen) "返回分屏" else "全屏观看示范",
        tint = Color.White,
    )
}
