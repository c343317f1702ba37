/*
 * Draws the content of the photo frame. It shows a resource image sized to keep its own aspect
 * ratio, or a placeholder tile with a play icon when no image id is given. The
 * BoxWithConstraintsScope receiver supplies maxWidth and maxHeight, so this must be called inside
 * BoxWithConstraints, as HomeExercisePhoto does.
 */
package com.ixtario.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxWithConstraintsScope.HomeExercisePhotoContent(image: Int?) {
    if (image != null) {
        val painter = painterResource(image)
        // The ratio is width over height; for example, a 1200×800 image gives 1.5.
        val aspectRatio = painter.intrinsicSize.width / painter.intrinsicSize.height
        // Largest size with the image's aspect ratio that fits into the available space
        val photoWidth = (maxHeight * aspectRatio).coerceAtMost(maxWidth)
        // Example: with a 300×200dp frame and a ratio of 2.0, the width is min(400, 300) = 300 and
        // the height is min(150, 200) = 150, so the image draws at 300×150.
        val photoHeight = (maxWidth / aspectRatio).coerceAtMost(maxHeight)
        // The clip comes after the size modifiers, so the 16dp corners round the image's own
        // bounds. The description is null because the parent frame already sets one.
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier
                .width(photoWidth)
                .height(photoHeight)
                .clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Fit
        )
    } else {
        // With no image there is no ratio to follow, so the tile fills the whole frame with the
        // same rounded corners.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = "动作素材待接入",
                modifier = Modifier.size(40.dp)
            )
        }
    }
}
