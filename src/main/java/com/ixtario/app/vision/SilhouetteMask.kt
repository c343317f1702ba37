package com.ixtario.app.vision

import kotlin.math.abs
import kotlin.math.exp

/**
 * Spatial and temporal smoothing of a person-segmentation mask, rendered as a
 * two-colour silhouette.
 *
 * Each frame is blurred with a small separable kernel, then blended with the previous
 * result: small differences settle slowly, large changes follow quickly. The final
 * foreground decision uses hysteresis so pixels near the contour do not flicker.
 */
class SilhouetteMask {

    private var width = 0
    private var height = 0
    private var lastTimeMs: Long? = null

    private var horizontal = FloatArray(0) // Horizontal blur of the frame mask.
    private var smooth = FloatArray(0)     // Temporally smoothed, fully blurred mask.
    private var foreground = BooleanArray(0) // Last settled threshold decision.

    fun reset() {
        lastTimeMs = null
        width = 0
        height = 0
        horizontal = FloatArray(0)
        smooth = FloatArray(0)
        foreground = BooleanArray(0)
    }

    /**
     * Smoothed "silhouette" pixels for one frame, as ARGB ints. Null, and the state
     * reset, when the mask is missing or its size is invalid.
     */
    fun render(
        mask: FloatArray?,
        width: Int,
        height: Int,
        timestampMs: Long,
    ): IntArray? {
        // The Long product keeps oversized dimensions from overflowing Int before the size checks.
        val pixelCount = width.toLong() * height
        if (mask == null || width <= 0 || height <= 0 ||
            pixelCount > MAX_PIXELS || pixelCount != mask.size.toLong()
        ) {
            reset()
            return null
        }
        // A new frame size starts over with fresh buffers.
        if (this.width != width || this.height != height) {
            // reset also clears lastTimeMs, so the first frame at a new size is taken unsmoothed.
            reset()
            this.width = width
            this.height = height
            horizontal = FloatArray(mask.size)
            smooth = FloatArray(mask.size)
            foreground = BooleanArray(mask.size)
        }

        // Frame gap, capped at 100 ms. Without a recent earlier frame, assume 30 fps
        // and take the frame as it is.
        val last = lastTimeMs
        // A gap over 250 ms or a non-increasing timestamp counts as unprimed. The first clause
        // keeps last + 250 from overflowing.
        val primed = last != null && timestampMs > last && (last > Long.MAX_VALUE - 250 || timestampMs <= last + 250)
        val dt = if (primed) minOf(100L, timestampMs - last!!).toDouble() else 100.0 / 3.0
        lastTimeMs = timestampMs
        // At 30 fps (dt 33.3 ms), stillRate is about 0.30 and motionRate about 0.84.
        val stillRate = 1.0 - exp(-dt / TAU_STILL_MS)
        val motionRate = 1.0 - exp(-dt / TAU_MOTION_MS)

        // Read from the raw mask and write a separate buffer: an in-place two-pass blur
        // leaks the first pass's output into the second.
        for (row in 0 until height) {
            for (column in 0 until width) {
                val i = row * width + column
                // 1-2-1 kernel over 4; at a border the edge pixel stands in for its missing
                // neighbour.
                horizontal[i] = ((mask[i - if (column > 0) 1 else 0].unit() +
                    mask[i].unit() * 2.0 +
                    mask[i + if (column < width - 1) 1 else 0].unit()) / 4.0
                    ).toFloat()
            }
        }
        val rendered = IntArray(mask.size)
        for (row in 0 until height) {
            for (column in 0 until width) {
                val i = row * width + column
                val spatial =
                    (horizontal[i - if (row > 0) width else 0] +
                        horizontal[i] * 2.0 +
                        horizontal[i + if (row < height - 1) width else 0]) / 4.0
                // Small differences settle slowly; a large change is followed quickly.
                val edge = minOf(1.0, abs(spatial - smooth[i]) / 0.35)
                val rate = stillRate + (motionRate - stillRate) * edge * edge
                smooth[i] = (if (!primed) spatial else smooth[i] + rate * (spatial - smooth[i])).toFloat()
                // Hysteresis: a decided pixel only flips once the smoothed mask clearly
                // crosses to the other side.
                val value = smooth[i].toDouble()
                // A pixel that is on stays on down to 0.38, and one that is off needs 0.62 to turn
                // on. An unprimed frame uses a plain 0.5.
                val threshold = if (!primed) 0.5 else if (foreground[i]) 0.38 else 0.62
                foreground[i] = value >= threshold
                rendered[i] = if (foreground[i]) SILHOUETTE else BACKGROUND
            }
        }
        return rendered
    }

    private fun Float.unit(): Double {
        // Non-finite mask values count as background; other values are clamped to 0..1.
        if (isInfinite() || isNaN()) return 0.0
        return toDouble().coerceIn(0.0, 1.0)
    }

    companion object {
        const val MAX_PIXELS = 1_048_576 // 1024 * 1024

        private const val TAU_STILL_MS = 95.0
        private const val TAU_MOTION_MS = 18.0

        val SILHOUETTE = 0xFF4C708B.toInt()
        val BACKGROUND = 0xFF12151B.toInt()
    }
}
