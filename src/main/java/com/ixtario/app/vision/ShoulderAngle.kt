package com.ixtario.app.vision

import kotlin.math.abs
import kotlin.math.atan2

/**
 * Smallest 2D included angle at a shoulder landmark, in degrees.
 *
 * `nearHip -> shoulder -> elbow`. Near 0 is arm close to trunk; near 180 is straight
 * overhead. Null when a landmark is missing, non-finite or not visible enough, or
 * when a segment is too short to give a direction.
 */
fun shoulderAngle(points: List<PosePoint>): Double? {
    val hip = points.getOrNull(23) ?: return null
    val shoulder = points.getOrNull(11) ?: return null
    val elbow = points.getOrNull(13) ?: return null
    val required = listOf(hip, shoulder, elbow)
    // One landmark below 0.55 visibility rejects the whole angle.
    if (required.any {
            it.x.isInfinite() || it.x.isNaN() ||
                it.y.isInfinite() || it.y.isNaN() ||
                it.visibility.isInfinite() || it.visibility.isNaN() ||
                it.visibility < 0.55f
        }) return null

    val trunkX = (hip.x - shoulder.x).toDouble()
    val trunkY = (hip.y - shoulder.y).toDouble()
    val armX = (elbow.x - shoulder.x).toDouble()
    val armY = (elbow.y - shoulder.y).toDouble()
    // Rejects segments shorter than 1e-4 in landmark units, where the atan2 direction is noise.
    val minSegmentSquared = 1e-8
    if (trunkX * trunkX + trunkY * trunkY < minSegmentSquared ||
        armX * armX + armY * armY < minSegmentSquared
    ) return null

    val trunkAngle = atan2(trunkY, trunkX)
    val armAngle = atan2(armY, armX)
    // The raw difference spans 0..360; folding keeps the smaller angle, so 270 becomes 90.
    var diff = abs(Math.toDegrees(trunkAngle - armAngle))
    if (diff > 180.0) diff = 360.0 - diff
    return diff
}
