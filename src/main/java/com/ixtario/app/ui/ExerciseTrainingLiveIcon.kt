/*
 * Draws the live toggle icon: a filled person while live is true and an outlined one otherwise,
 * with a matching content description and a white tint.
 */
package com.ixtario.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color

@Composable
internal fun ExerciseTrainingLiveIcon(liveState: MutableState<Boolean>) {
    val live by liveState
    // The flag is only read here; this icon never writes it.
    Icon(
        if (live) {
            Icons.Filled.Person
        } else {
            Icons.Outlined.Person
        },
        contentDescription = if (live) "切换剪影" else "切换真人",
        tint = Color.White,
    )
}
