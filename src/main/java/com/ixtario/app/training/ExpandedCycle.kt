/*
 * Turns a stream of pose frames into exercise feedback by counting cycles between a rest zone and
 * a target range of one measured value. Each frame goes to observe, which updates one Lane per
 * side. A Lane sorts the value into a zone, times how long it stays there, and sets rep, arrival,
 * correction and countdown for that frame only. observe then merges the lanes, applies the
 * two-sided checks, keeps a check cue visible for a while, and picks one message. Frames must come
 * in time order, and reset clears all per-set state.
 */
package com.ixtario.app.training

import com.ixtario.app.vision.PosePoint
import kotlin.math.abs
import kotlin.math.hypot

class ExpandedCycle(private val rule: PoseCycleRule) {
    companion object {
        /**
         * Milliseconds a zone must be held before it counts, so one noisy frame across a boundary
         * neither arms nor completes a rep.
         */
        private const val stable = 220L
    }

    private val check = rule.secondary
    /**
     * Only these two check types use the mirrored lane; otherwise rightOk is always false.
     */
    private val paired = check?.type == "alternate" || check?.type == "sync-ms"

    // Second lane tracks the mirrored landmarks (odd ids map to the next even id and vice versa).
    private val lanes = listOf(
        Lane(rule.points),
        Lane(rule.points.map { if (it % 2 == 1) it + 1 else it - 1 }),
    )
    private var last: Long? = null
    private var cueUntil = 0L
    private var eventCue: String? = null
    /**
     * Per-lane arrival times for sync-ms, with index 0 for left and 1 for right.
     */
    private val arrivals = arrayOfNulls<Long>(2)
    private var previousSide: Int? = null
    /**
     * Bitmask of which lanes were valid on the last frame: 1 for left, 2 for right.
     */
    private var previousMask = 0

    fun reset() {
        lanes.forEach { it.clear() }
        arrivals.fill(null)
        previousSide = null
        last = null
        eventCue = null
        previousMask = 0
    }

    fun observe(points: List<PosePoint>, now: Long, guide: String): ExerciseFeedbackResult {
        val prior = last
        // A gap between frames that is too long (or not moving forward) starts over.
        if (prior != null && now - prior !in 1L..500L) reset()
        last = now
        val left = lanes[0]
        val right = lanes[1]
        val leftOk = left.update(points, now)
        val rightOk = paired && right.update(points, now)
        val mask = (if (leftOk) 1 else 0) + if (rightOk) 2 else 0
        // When a side appears or disappears, alternation and sync history would mix unrelated
        // cycles, so they are dropped.
        if (mask != previousMask) {
            eventCue = null
            previousSide = null
            arrivals.fill(null)
        }
        previousMask = mask
        if (!leftOk && !rightOk) return ExerciseFeedbackResult(false, guide)
        // Left wins when both lanes are valid; its countdown and zone drive the message.
        val primary = if (leftOk) left else right
        var correction = primary.correction
        var rep = primary.rep

        if (paired) {
            if (leftOk && rightOk) {
                if (check?.type == "alternate") {
                    val pulse = left.rep || right.rep
                    rep = pulse
                    // Both lanes finishing on the same frame is one rep with no side, so the
                    // alternation history restarts.
                    if (left.rep && right.rep) previousSide = null
                    else if (pulse) {
                        val side = if (left.rep) 0 else 1
                        // Two single-side reps in a row from the same side break alternation.
                        if (previousSide == side) correction = check.cue
                        previousSide = side
                    }
                } else if (check?.type == "sync-ms") {
                    lanes.forEachIndexed { index, lane -> if (lane.arrival) arrivals[index] = now }
                    if (arrivals.all { it != null }) {
                        // check.value is the allowed gap in ms: arrivals at 3000 and 3400 with a
                        // value of 300 differ by 400, so the cue is set. Both slots are then
                        // cleared, so each pair is judged once.
                        if (abs(arrivals[0]!! - arrivals[1]!!) > check.value) correction = check.cue
                        arrivals.fill(null)
                    }
                    if (left.rep || right.rep) arrivals.fill(null)
                }
            } else {
                previousSide = null
                arrivals.fill(null)
            }
        }

        // Only the secondary check's cue is latched, for 1200 ms; belowCue and aboveCue show only
        // while they hold.
        if (correction != null && correction == check?.cue) {
            eventCue = correction
            cueUntil = now + 1200
        }
        if (correction == null && now < cueUntil) correction = eventCue
        val message = correction ?: when {
            rep -> "这次往返看到了。"
            (primary.countdown ?: 0) > 0 -> "到位了，在这里停一停。"
            primary.zone == "target" && primary.reached -> "已到目标范围，可以慢慢回位。"
            else -> guide
        }
        return ExerciseFeedbackResult(
            valid = true,
            feedback = message,
            needsCorrection = correction != null,
            holdRemainingSeconds = primary.countdown,
            completedRepetition = rep,
        )
    }

    private fun segmentLength(points: List<PosePoint>, first: Int, second: Int): Double = hypot(
        (points[first].x - points[second].x).toDouble(),
        (points[first].y - points[second].y).toDouble(),
    )

    /**
     * Follows one side through rest, then target, then rest again; the per-frame outputs are
     * cleared at the start of each update.
     */
    private inner class Lane(val ids: List<Int>) {
        var zone = ""
        var since = 0L
        var entryValue = 0.0
        var armed = false
        var reached = false
        var driftSince: Long? = null
        var lastRest = 0L
        var lastTarget = 0L
        var longestHold = 0L
        var rep = false
        var arrival = false
        var correction: String? = null
        var countdown: Int? = null

        fun clear() {
            zone = ""
            armed = false
            reached = false
            driftSince = null
            longestHold = 0L
            rep = false
            arrival = false
            correction = null
            countdown = null
        }

        fun update(points: List<PosePoint>, now: Long): Boolean {
            rep = false
            arrival = false
            correction = null
            countdown = null
            // Each landmark must exist, have visibility of at least 0.65, and lie inside the
            // frame, or the lane clears and reports false.
            val pts = ids.map { id -> points.getOrNull(id)?.takeIf { it.visibility in .65f..1f && it.x in 0f..1f && it.y in 0f..1f } ?: return clear().let { false } }
            val value = when (rule.metric) {
                "angle-deg" -> {
                    // Segments shorter than 0.04 give unstable angles, so the frame is rejected.
                    if (minOf(segmentLength(pts, 0, 1), segmentLength(pts, 1, 2)) < .04) return clear().let { false }
                    ExerciseFeedback.angle(points, ids[0], ids[1], ids[2]) ?: return clear().let { false }
                }
                "rise-ratio" -> {
                    // Dividing by the length of a body segment makes the ratio independent of
                    // distance from the camera.
                    val baseline = segmentLength(pts, 2, 3)
                    if (baseline < .05) return clear().let { false }
                    (pts[1].y - pts[0].y).toDouble() / baseline
                }
                else -> {
                    val baseline = segmentLength(pts, 2, 3)
                    if (baseline < .05) return clear().let { false }
                    segmentLength(pts, 0, 1) / baseline
                }
            }

            // The rest zone lies on the returnAt side, away from the target range.
            val nextZone = if (rule.returnAt < rule.targetMin && value <= rule.returnAt ||
                rule.returnAt >= rule.targetMin && value >= rule.returnAt
            ) "rest"
            else if (value in rule.targetMin..rule.targetMax) "target"
            else if (value < rule.targetMin) "below" else "above"
            // Entering a zone restarts its timer and stores the entry value used by the drift
            // check.
            if (nextZone != zone) {
                zone = nextZone
                since = now
                entryValue = value
                driftSince = null
            }
            val quiet = now - since
            if (zone == "rest") {
                lastRest = now
                if (quiet >= stable) {
                    // The first stable rest only arms the lane. Clearing reached below makes rep
                    // true on just one frame per cycle.
                    rep = armed && reached
                    if (rep && check != null && (
                            check.type == "hold-ms" && longestHold < check.value ||
                                check.type == "return-min-ms" && since - lastTarget < check.value
                            )
                    ) correction = check.cue
                    armed = true
                    reached = false
                    longestHold = 0L
                }
            } else if (zone == "target" && armed) {
                lastTarget = now
                if (quiet >= stable) {
                    arrival = !reached
                    // since - lastRest measures how long the move from leaving rest to entering
                    // target took.
                    if (!reached && check?.type == "outbound-min-ms" && since - lastRest < check.value) {
                        correction = check.cue
                    }
                    reached = true
                    longestHold = maxOf(longestHold, quiet)
                    if (check?.type == "hold-ms") {
                        // Seconds left, rounded up: a value of 3000 with quiet at 1500 gives 2,
                        // and the result bottoms out at 0.
                        countdown = (((check.value.toLong() - quiet).coerceAtLeast(0L) + 999) / 1000).toInt()
                    }
                    if (check?.type == "drift") {
                        if (abs(value - entryValue) > check.value) {
                            driftSince = driftSince ?: now
                            // Drift must last 450 ms; coming back within check.value of the entry
                            // value restarts that timer.
                            if (now - driftSince!! >= 450) correction = check.cue
                        } else driftSince = null
                    }
                }
            } else if (armed && quiet >= 750) {
                val side = when {
                    zone == "below" -> "below"
                    zone == "above" -> "above"
                    else -> null
                }
                // Before the target is reached, either side gets a cue. After it, only overshoot
                // away from rest does: when rest is low (returnAt below targetMin), that overshoot
                // is above.
                if (side != null && (!reached || side == if (rule.returnAt < rule.targetMin) "above" else "below")) {
                    correction = if (side == "below") rule.belowCue else rule.aboveCue
                }
            }
            return true
        }
    }
}
