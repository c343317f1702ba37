/*
 * Draws a round stage countdown. A ring shows the seconds left as a share of the largest count
 * seen for the current label, and the share animates over 300 ms. The number sits in the middle,
 * with the label above it and a seconds unit below it when the box is tall enough.
 */
package com.ixtario.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

@Composable
fun TrainingStageCountdown(
    label: String,
    seconds: Int,
    modifier: Modifier = Modifier
) {
    // Keyed on label, so a new stage starts a new total; the floor of 1 keeps the later division
    // from dividing by zero.
    val totalSeconds = remember(label) { mutableIntStateOf(seconds.coerceAtLeast(1)) }
    // A count that grows raises the total, so the ring never passes full: for total 5 and seconds
    // 8, the total becomes 8 and the target becomes 1.
    if (seconds > totalSeconds.intValue) totalSeconds.intValue = seconds
    // For total 10 and seconds 4, the ring moves toward 0.4.
    val progress by animateFloatAsState(
        targetValue = seconds.toFloat() / totalSeconds.intValue,
        animationSpec = tween(durationMillis = 300),
        label = "stage-progress"
    )
    BoxWithConstraints(
        modifier = modifier
            .size(136.dp)
            .background(Color(0xE612151B), CircleShape)
            .testTag("training-stage-countdown")
            .clearAndSetSemantics {
                // The children's semantics are cleared, so accessibility services read only this
                // one combined text of label and seconds.
                text = AnnotatedString("$label\n$seconds 秒")
            },
        contentAlignment = Alignment.Center
    ) {
        // Labels are only shown when there is enough height for them
        val roomForLabels = maxHeight >= 110.dp
        // The ring is teal for the 保持 label and purple for any other label.
        CircularProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxSize().padding(6.dp),
            color = if (label == "保持") Color(0xFF58DDCD) else Color(0xFFBA9AFF),
            strokeWidth = 6.dp,
            trackColor = Color.White.copy(alpha = 0.16f),
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (roomForLabels) {
                Text(label, color = Color.White, style = MaterialTheme.typography.labelLarge)
            }
            // Without room for labels, the number alone uses the smaller titleLarge style.
            Text(
                seconds.toString(),
                color = Color.White,
                style = if (roomForLabels) {
                    MaterialTheme.typography.displaySmall
                } else {
                    MaterialTheme.typography.titleLarge
                }
            )
            if (roomForLabels) {
                Text("秒", color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
