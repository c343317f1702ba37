/*
 * Renders the training full-screen toggle icon, swapping between enter and exit drawables and
 * their content descriptions according to the shared flag, tinted white.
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
internal fun ExerciseTrainingFullScreenIcon(fullScreenState: MutableState<Boolean>) {
    // The delegated read subscribes this icon to the state, so toggling it elsewhere redraws it.
    val fullScreen by fullScreenState
    Icon(
        painterResource(
            if (fullScreen) {
                R.drawable.ic_fullscreen_exit
            } else {
                R.drawable.ic_fullscreen
            },
        ),
        contentDescription = if (fullScreen) "退出全屏" else "全屏训练",
        tint = Color.White,
    )
}
