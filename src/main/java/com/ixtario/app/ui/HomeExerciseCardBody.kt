/*
 * Draws an exercise card's text area as a column with a status row, the title, the target and
 * image-note lines, and an optional action button. The composable lambda is created with the
 * instance but only runs when invoke is called, so the caller supplies the modifier on each draw
 * instead of storing it. The title tap and the button both call the same onAction. completed sets
 * the status icon and colour, while previewAvailable only controls whether the title responds to
 * taps.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class HomeExerciseCardBody(
    private val title: String,
    private val previewAvailable: Boolean,
    private val onAction: () -> Unit,
    private val target: String,
    private val imageNote: String,
    private val action: String?,
    private val completed: Boolean,
    private val status: String,
) {

    /**
     * The caller's modifier comes first and the semantics node is added after it, so the column's
     * accessibility description is the title followed by a fixed suffix.
     */
    private val content: @Composable (Modifier) -> Unit = { bodyModifier ->
        Column(
            modifier = bodyModifier.semantics { contentDescription = "${title}文字区域" },
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The check icon appears only for completed cards, and it has a null description
                // so screen readers use the status text instead.
                if (completed) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.secondary,
                    )
                }
                Text(
                    status,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (completed) {
                        MaterialTheme.colorScheme.secondary
                    } else {
                        MaterialTheme.colorScheme.primary
                    },
                )
            }
            // When previewAvailable is false, clickable is disabled, so the title still shows but
            // takes no taps.
            Text(
                title,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.clickable(
                    enabled = previewAvailable,
                    onClickLabel = "查看动作详情",
                    role = Role.Button,
                    onClick = onAction,
                ),
            )
            Text(
                target,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                imageNote,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Because action is a private val, the null check smart-casts it, which lets the
            // button label use it as a non-null String.
            if (action != null) {
                Button(
                    onClick = onAction,
                    shape = RoundedCornerShape(16.dp),
                    modifier = Modifier
                        .widthIn(max = 320.dp)
                        .fillMaxWidth()
                        .heightIn(min = 56.dp),
                ) {
                    // The play icon has a null description because the label text that follows
                    // names the action.
                    Icon(
                        Icons.Filled.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = action,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    }

    /**
     * Draws the text area into the modifier the card hands in.
     */
    @Composable
    operator fun invoke(bodyModifier: Modifier) {
        content(bodyModifier)
    }
}
