/*
 * Smooths successive pose landmark lists, keeping the last smoothed list and timestamp between
 * update calls. A repeated or backward timestamp, a gap over 250 ms, or a changed point count
 * clears that state, so the next frame passes through unsmoothed.
 */
package com.ixtario.app.vision

import kotlin.math.exp
import kotlin.math.hypot

/** Time-aware exponential smoothing of pose landmarks. */
class LandmarkStabilizer {
    private var previous: List<PosePoint?> = emptyList()
    private var lastTimestamp: Long? = null

    fun update(points: List<PosePoint>, timestampMs: Long): List<PosePoint> {
        if (lastTimestamp?.let {
                timestampMs <= it || timestampMs - it > RESET_GAP_MS || previous.size != points.size
            } == true) reset()
        // The step is capped at 100 ms and defaults to one 30 fps frame, about 33.3 ms, after a
        // reset.
        val dt = lastTimestamp?.let { (timestampMs - it).coerceAtMost(100) }?.toFloat() ?: (1_000f / 30f)
        lastTimestamp = timestampMs
        // Non-finite or low-visibility samples are dropped and emitted as zero points.
        val output = points.mapIndexed { index, point ->
            val old = previous.getOrNull(index)
            // Hysteresis: a new point needs visibility 0.55, but a tracked point is kept down to
            // 0.40.
            if (!point.x.isFinite() || !point.y.isFinite() || !point.visibility.isFinite() ||
                point.visibility < if (old == null) MIN_VISIBILITY_FOR_ENTRY else MIN_VISIBILITY_FOR_HOLD
            ) null else if (old == null) point else {
                val speed = hypot((point.x - old.x).toDouble(), (point.y - old.y).toDouble()).toFloat()
                // Fast movement uses a shorter time constant so the output follows it quickly.
                val alpha = 1f - exp(-dt / if (speed > 0.025f) 16f else 55f)
                PosePoint(old.x + alpha * (point.x - old.x), old.y + alpha * (point.y - old.y), point.visibility)
            }
        }
        // Nulls are kept in previous, so a dropped point must reach the entry threshold again.
        previous = output
        return output.map { it ?: PosePoint(0f, 0f, 0f) }
    }

    fun reset() {
        previous = emptyList()
        lastTimestamp = null
    }

    private companion object {
        const val RESET_GAP_MS = 250L
        const val MIN_VISIBILITY_FOR_ENTRY = 0.55f
        const val MIN_VISIBILITY_FOR_HOLD = 0.40f
    }
}
