package com.ixtario.app.training

import com.ixtario.app.vision.PosePoint
import kotlin.math.max

/**
 * Scales both axes by the longer side; for 1920x1080, y=1 becomes 0.5625 and x is unchanged.
 */
fun imagePlanePoints(
    points: List<PosePoint>,
    width: Int,
    height: Int,
): List<PosePoint> {
    if (width <= 0 || height <= 0) return emptyList()
    val dimension = max(width, height).toFloat()
    return points.map { point ->
        if (!point.x.isFinite() || !point.y.isFinite()) {
            // Non-finite points pass through unscaled, with z cleared.
            point.copy(z = 0f)
        } else if (point.x !in 0f..1f || point.y !in 0f..1f) {
            // Coordinates outside the normalized range are kept unscaled.
            point.copy(z = 0f)
        } else {
            point.copy(
                x = point.x * width / dimension,
                y = point.y * height / dimension,
            )
        }
    }
}
