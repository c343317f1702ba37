/*
 * Counts finite angles from 0 to 180 and tracks their maximum. finish yields null when none were
 * accepted or when the end precedes the start.
 */
package com.ixtario.app.vision

class DemoSession(private val startedMs: Long) {
    private var count = 0
    private var maximum = 0.0

    fun observe(angle: Double?) {
        if (angle == null || !angle.isFinite() || angle !in 0.0..180.0) return
        count++
        maximum = maxOf(maximum, angle)
    }

    fun finish(endedMs: Long): DemoResult? =
        if (count == 0 || endedMs < startedMs) null else DemoResult(endedMs - startedMs, count, maximum)
}
