package com.ixtario.app.vision

import kotlin.math.atan2

/**
 * Trunk lean in image space, in degrees.
 *
 * The angle of the vector from the hip midpoint to the shoulder midpoint, measured
 * from straight up: 0 is upright, positive leans toward +x. Null when a shoulder or
 * hip landmark is missing, non-finite or not visible enough, or when the trunk vector
 * is too short to give a direction.
 */
fun trunkProjectionAngle(points: List<PosePoint>): Double? {
    // The return inside map leaves the whole function, so any missing landmark gives null.
    val trunk = listOf(11, 12, 23, 24).map { index ->
        points.getOrNull(index) ?: return null
    }
    if (trunk.any {
            it.x.isInfinite() || it.x.isNaN() ||
                it.y.isInfinite() || it.y.isNaN() ||
                it.visibility.isInfinite() || it.visibility.isNaN() ||
                it.visibility < 0.55f
        }) return null

    val (leftShoulder, rightShoulder, leftHip, rightHip) = trunk
    // Shoulder midpoint minus hip midpoint, with both halvings folded into one division.
    val trunkX = (leftShoulder.x.toDouble() + rightShoulder.x - leftHip.x - rightHip.x) / 2.0
    val trunkY = (leftShoulder.y.toDouble() + rightShoulder.y - leftHip.y - rightHip.y) / 2.0
    val minSegmentSquared = 1e-8
    if (trunkX * trunkX + trunkY * trunkY < minSegmentSquared) return null

    // Image y grows downward, so an upright trunk has negative y and maps to 0. A trunk vector of
    // (0.1, -0.1) gives 45 degrees.
    return Math.toDegrees(atan2(trunkX, -trunkY))
}
