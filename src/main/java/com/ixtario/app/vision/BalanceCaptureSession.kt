/*
 * Collects elapsed-time trunk-angle frames for one balance posture and passes them to
 * observeBalance on finish. If any frame was rejected, finish sends a single frame at -1 instead.
 */
package com.ixtario.app.vision

import com.ixtario.app.onboarding.BalanceFrame
import com.ixtario.app.onboarding.BalanceObservation
import com.ixtario.app.onboarding.BalancePosture
import com.ixtario.app.onboarding.observeBalance

internal class BalanceCaptureSession(
    private val posture: BalancePosture,
    private val startedMs: Long
) {
    private val frames = mutableListOf<BalanceFrame>()
    private var invalid = false

    fun observe(nowMs: Long, points: List<PosePoint>) {
        // Times before the start, past 120 s, or not strictly later than the previous frame, and a
        // 3,601st frame, all invalidate the session rather than being skipped.
        if (nowMs < startedMs || nowMs - startedMs > 120_000L || frames.size >= 3_600 || frames.isNotEmpty() && nowMs - startedMs <= frames.last().elapsedMs) {
            invalid = true
            return
        }
        frames += BalanceFrame(nowMs - startedMs, trunkProjectionAngle(points))
    }

    fun finish(endedMs: Long? = null): BalanceObservation {
        val usable: List<BalanceFrame>? = if (invalid) null else {
            val end = endedMs?.minus(startedMs)
            if (end != null && end < (frames.lastOrNull()?.elapsedMs ?: 0)) null else frames.toMutableList().also {
                if (end != null) {
                    // With an end time, null-angle frames pad elapsed 0 and the end, so frames
                    // 40..900 with end 1000 become 0, 40..900, 1000.
                    if (it.firstOrNull()?.elapsedMs != 0L) it.add(0, BalanceFrame(0, null))
                    if (end > (it.lastOrNull()?.elapsedMs ?: 0)) it += BalanceFrame(end, null)
                }
            }
        }
        return observeBalance(posture, usable ?: listOf(BalanceFrame(-1, null)), true)
    }
}
