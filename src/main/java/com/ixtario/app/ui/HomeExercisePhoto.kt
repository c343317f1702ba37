/*
 * Shows an exercise photo slot in a fixed 3:2 frame that runs onAction when tapped, but only while
 * a preview is available. The frame is a BoxWithConstraints, so HomeExercisePhotoContent can size
 * the image against the frame's measured bounds.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
internal fun HomeExercisePhoto(
    photoModifier: Modifier,
    image: Int?,
    title: String,
    previewAvailable: Boolean,
    onAction: () -> Unit,
) {
        // A ratio of 1.5f makes the width 1.5 times the height; for example, 300dp wide gives
        // 200dp tall. When previewAvailable is false the click is disabled, but the title-based
        // description stays.
        BoxWithConstraints(
                modifier = photoModifier
                        .aspectRatio(1.5f)
                        .clickable(enabled = previewAvailable, role = Role.Button, onClickLabel = "查看动作详情", onClick = onAction)
                        .semantics(mergeDescendants = false) { contentDescription = title + "图片区域" },
                contentAlignment = Alignment.Center
        ) {
                // The content receives this box's scope, so its maxWidth and maxHeight are this
                // frame's bounds.
                HomeExercisePhotoContent(image)
        }
}
