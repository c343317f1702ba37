/*
 * Shows the eye icon for a secret field, reading the shared visible state to choose both the image
 * and its description.
 */
package com.ixtario.app.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.painterResource
import com.ixtario.app.R

@Composable
internal fun SecretFieldIcon(
    label: String,
    visible: MutableState<Boolean>,
) {
    Icon(
        painter =
            painterResource(
                id =
                    if (visible.value) {
                        R.drawable.ic_visibility_off
                    } else {
                        R.drawable.ic_visibility
                    },
            ),
        contentDescription = if (visible.value) "隐藏$label" else "显示$label",
    )
}
