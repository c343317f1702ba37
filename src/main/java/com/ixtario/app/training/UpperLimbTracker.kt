/*
 * Turns per-frame pose landmarks into upper-limb exercise feedback by deriving a few
 * distance-independent features per arm and feeding them to UpperCycle trackers. evaluate first
 * passes through frames that the base result already rejects. It then lets monitorSupport check
 * that a support segment has not moved from its first-frame position, and only after that computes
 * features for the path that pathFor picks from the guide number. Bilateral exercises feed both
 * arms into one shared cycle, while the others keep one cycle per side and lock onto the first
 * side that alone reaches a hold. reset clears the cycles, the locked side, the drift baseline,
 * the drift time and the direction counter together.
 */
package com.ixtario.app.training

import com.ixtario.app.vision.PosePoint
import kotlin.math.abs
import kotlin.math.hypot

class UpperLimbTracker(private val guide: UpperLimbGuide) {
    /**
     * Null when the guide number has no mapping; the tracker then applies only support monitoring
     * and otherwise returns the base result unchanged.
     */
    private val path = pathFor(guide.number)
    /**
     * Single cycle fed with both arms' features concatenated, used for bilateral exercises.
     */
    private val cycle = path?.let { UpperCycle(it, guide.holdSeconds) }
    /**
     * One cycle per side, keyed 0 and 1; the key is added to each landmark index to pick that
     * side's points.
     */
    private val sideCycles = if (path == null) emptyMap() else mapOf(
        0 to UpperCycle(path, guide.holdSeconds),
        1 to UpperCycle(path, guide.holdSeconds)
    )
    /**
     * Side locked once it alone reports a hold; it stays locked until reset.
     */
    private var selectedSide: Int? = null
    /**
     * Landmarks from the first monitored frame, used as the baseline for support drift.
     */
    private var reference: List<PosePoint>? = null
    /**
     * Accumulated drifting time; reaching 1000 marks the result as needing correction.
     */
    private var driftMs = 0L
    /**
     * Counter passed to the guidance text and advanced on each completed repetition.
     */
    private var direction = 0

    fun reset() {
        cycle?.reset()
        sideCycles.values.forEach { it.reset() }
        selectedSide = null
        reference = null
        driftMs = 0L
        direction = 0
    }

    fun evaluate(
        points: List<PosePoint>,
        base: ExerciseFeedbackResult,
        tick: Long
    ): ExerciseFeedbackResult {
        // Any rejected or guided base frame restarts tracking completely, so the next accepted
        // frame becomes the new drift baseline.
        if (!base.valid || base.needsCorrection || base.guidedView) {
            reset()
            return base
        }
        // Support drift takes priority: the cycles restart, but reference is kept, so later frames
        // are still measured against the same first frame.
        monitorSupport(points, tick)?.let {
            cycle?.reset()
            sideCycles.values.forEach { side -> side.reset() }
            return base.copy(
                feedback = it,
                needsCorrection = driftMs >= 1_000L,
                holdRemainingSeconds = null,
                completedRepetition = false
            )
        }
        if (cycle == null || path == null) return base
        // Point 0 must be visible for shrug because its feature divides by the distance from that
        // point to the hip.
        if (path == UpperPath.SHRUG && !isVisible(points, 0)) {
            reset()
            return ExerciseFeedbackResult(
                true,
                guide.voiceMovementSteps.first(),
                guidedView = true
            )
        }
        // These numbers always require both sides and drive the shared cycle.
        val bilateral = guide.number in setOf(
            "1.1.1", "1.1.2", "1.1.4", "1.1.6", "1.1.8", "1.2.1",
            "1.2.2", "1.2.8", "1.4.1", "1.4.7", "1.4.8", "1.4.9", "1.4.11"
        )
        val displayOnly = guide.number == "1.2.9"
        // The display-only exercise reads its elbow angle from base, so it does not need the hip
        // index 23+side.
        val baseLinks = if (displayOnly) listOf(11, 13, 15) else listOf(11, 13, 15, 23)
        val visibleSides = (0..1).filter { side ->
            baseLinks.all { isVisible(points, it + side) } &&
                (!displayOnly || base.angles.any { angle ->
                    angle.label == if (side == 0) "左肘" else "右肘"
                })
        }
        // Cycles of sides that dropped out of view restart, so a stale partial repetition cannot
        // complete later.
        sideCycles.filterKeys { it !in visibleSides }.values.forEach { it.reset() }
        // Unilateral case: the locked side if one exists, otherwise every visible side competes
        // until one holds.
        val activeSides = if (bilateral) listOf(0, 1)
            else selectedSide?.let(::listOf) ?: visibleSides
        // A locked side leaving view, or a bilateral exercise missing one arm, restarts
        // everything.
        if (activeSides.isEmpty() || activeSides.any { it !in visibleSides }) {
            reset()
            return ExerciseFeedbackResult(
                true, guide.voiceMovementSteps.first(), guidedView = true
            )
        }
        // Per-side features, normalised by the shoulder-to-hip length.
        val features = activeSides.associateWith { side ->
            if (displayOnly) {
                val label = if (side == 0) "左肘" else "右肘"
                // Scaled so that 90 degrees gives 1.0.
                listOf(base.angles.single { it.label == label }.degrees / 90.0)
            } else {
                val shoulder = points[11 + side]
                val hip = points[23 + side]
                val elbow = points[13 + side]
                val wrist = points[15 + side]
                val dx = hip.x.toDouble() - shoulder.x
                val dy = hip.y.toDouble() - shoulder.y
                // Trunk length; every geometric feature below is divided by it or its square, so
                // the values do not change with distance from the camera.
                val scale = hypot(dx, dy)
                if (scale < 0.08) {
                    reset()
                    return ExerciseFeedbackResult(
                        false, "请调整距离，让躯干和手臂清晰入镜"
                    )
                }
                val sidePrefix = if (side == 0) "左" else "右"
                // The `?: return base` leaves evaluate itself, because associateWith is inline,
                // and leaves the cycles untouched.
                val shoulderAngle = base.angles.firstOrNull {
                    it.label == "${sidePrefix}肩"
                }?.degrees ?: return base
                val elbowAngle = base.angles.firstOrNull {
                    it.label == "${sidePrefix}肘"
                }?.degrees ?: return base
                // Negated projection of shoulder-to-wrist onto shoulder-to-hip, in trunk lengths.
                // Example: dx 0, dy 0.3 and a wrist 0.15 above the shoulder give -(-0.15*0.3)/0.09
                // = 0.5.
                val alongUp = -((wrist.x - shoulder.x) * dx +
                    (wrist.y - shoulder.y) * dy) / (scale * scale)
                // Unsigned distance of the wrist from the trunk line, in trunk lengths. A wrist
                // 0.3 to the side with dx 0 and dy 0.3 gives 0.09/0.09 = 1.0.
                val offTrunkLine = abs(
                    (wrist.x - shoulder.x) * dy - (wrist.y - shoulder.y) * dx
                ) / (scale * scale)
                when (path) {
                    UpperPath.RAISE -> if (guide.number == "1.4.8") {
                        listOf(shoulderAngle / 90.0, offTrunkLine)
                    } else if (guide.number == "1.4.9") {
                        listOf(shoulderAngle / 90.0, offTrunkLine, alongUp)
                    } else {
                        listOf(shoulderAngle / 90.0, alongUp)
                    }
                    UpperPath.LATERAL -> if (guide.number == "1.2.2") {
                        // Uses both wrists and both shoulders whatever the side, with this side's
                        // trunk vector; the cross product stays signed, so outward and inward
                        // differ.
                        val wristsX = (points[15].x + points[16].x) / 2.0
                        val wristsY = (points[15].y + points[16].y) / 2.0
                        val shoulderX = (points[11].x + points[12].x) / 2.0
                        val shoulderY = (points[11].y + points[12].y) / 2.0
                        val handOutward = ((wristsX - shoulderX) * dy -
                            (wristsY - shoulderY) * dx) / (scale * scale)
                        listOf(handOutward)
                    } else {
                        listOf(offTrunkLine, shoulderAngle / 90.0)
                    }
                    // Same cross product as offTrunkLine but signed, so the side of the trunk line
                    // that the wrist is on matters.
                    UpperPath.REACH -> listOf(
                        alongUp,
                        ((wrist.x - shoulder.x) * dy -
                            (wrist.y - shoulder.y) * dx) / (scale * scale)
                    )
                    // Elbow angle together with the shoulder-to-wrist distance in trunk lengths.
                    UpperPath.EXTEND -> listOf(
                        elbowAngle / 90.0,
                        hypot(
                            (wrist.x - shoulder.x).toDouble(),
                            (wrist.y - shoulder.y).toDouble()
                        ) / scale
                    )
                    UpperPath.OPEN_ELBOWS -> listOf(
                        abs(((wrist.x - elbow.x) * dy - (wrist.y - elbow.y) * dx) /
                            (scale * scale))
                    )
                    // Negated projection of elbow-to-wrist onto the trunk direction.
                    UpperPath.FOREARM -> listOf(
                        (-((wrist.x - elbow.x) * dx + (wrist.y - elbow.y) * dy) /
                            (scale * scale))
                    )
                    // Both angles are negated, so smaller angles yield larger features.
                    UpperPath.Y_TO_W -> listOf(-elbowAngle / 90.0, -shoulderAngle / 90.0)
                    UpperPath.SHRUG -> {
                        val headToHip = hypot(
                            (hip.x - points[0].x).toDouble(),
                            (hip.y - points[0].y).toDouble()
                        )
                        // Guards the division below against a tiny denominator.
                        if (headToHip < 0.12) {
                            reset()
                            return ExerciseFeedbackResult(
                                false, "请从正前方拍清头部、双肩和髋部"
                            )
                        }
                        // Vertical shoulder-to-hip gap relative to headToHip; it grows as the
                        // shoulder rises, because y decreases upward.
                        listOf((hip.y - shoulder.y) / headToHip)
                    }
                }
            }
        }
        val progress = if (bilateral) {
            // Concatenated as side 0 values then side 1, following associateWith insertion order.
            cycle.observe(features.values.flatten().toDoubleArray(), tick)
        } else {
            val progressBySide = features.mapValues { (side, values) ->
                sideCycles.getValue(side).observe(values.toDoubleArray(), tick)
            }
            if (selectedSide == null) {
                val holdingSides = progressBySide.filterValues { it.hold != null }.keys
                // Two arms holding at once is ambiguous, so both cycles restart and no side is
                // locked.
                if (holdingSides.size > 1) {
                    sideCycles.values.forEach { side -> side.reset() }
                    return base.copy(feedback = "先稳住身体，让练习侧手臂清晰入镜", holdRemainingSeconds = null)
                }
                // Stays null when no side holds, so selection is tried again on the next frame.
                selectedSide = holdingSides.singleOrNull()
            }
            // Before locking, the lowest visible side is reported, because the maps keep
            // visibleSides order.
            selectedSide?.let { progressBySide.getValue(it) } ?: progressBySide.values.first()
        }
        val message = UpperLimbGuidance.measured(guide, progress, direction)
        if (progress.completed) {
            // Cycles through 0..3 for 1.3.1 and 0..1 otherwise; message above was built with the
            // value before this step.
            direction = (direction + 1) % if (guide.number == "1.3.1") 4 else 2
        }
        return base.copy(
            feedback = message,
            needsCorrection = progress.wrongDirection,
            holdRemainingSeconds = progress.hold,
            completedRepetition = progress.completed
        )
    }

    // Reports when the supporting body part moves away from where it was on the first frame.
    private fun monitorSupport(points: List<PosePoint>, tick: Long): String? {
        val scapular = guide.number in setOf(
            "1.1.4", "1.1.6", "1.2.7", "1.2.8", "1.2.11",
            "1.3.7", "1.3.10", "1.4.1"
        )
        val shrug = guide.number == "1.1.8"
        // Other guides return here and never store a reference.
        if (!scapular && !guide.handOnly && guide.number != "1.4.2" && !shrug) return null
        val previous = reference
        // The first call only records the baseline; drift is measured from the next call on.
        if (previous == null) {
            reference = points.toList()
            return null
        }
        var drift = false
        for (side in 0..1) {
            val lead = when {
                guide.handOnly -> 13 + side
                scapular || shrug -> 23 + side
                else -> 11 + side
            }
            // For shrug the guard is index 0 on both sides.
            val guard = when {
                shrug -> 0
                guide.handOnly -> 15 + side
                scapular -> 11 + side
                else -> 13 + side
            }
            val checked = listOf(lead, guard)
            // A side missing either point now or in the baseline is skipped rather than counted as
            // drift.
            if (checked.any { !isVisible(points, it) || !isVisible(previous, it) }) continue
            val ix = (previous[guard].x - previous[lead].x).toDouble()
            val iy = (previous[guard].y - previous[lead].y).toDouble()
            val initial = hypot(ix, iy)
            // A very short baseline segment would inflate the ratio below, so that side is
            // skipped.
            if (initial < 0.06) continue
            // Change of the lead-to-guard vector since the baseline, in baseline lengths. Example:
            // baseline (0, 0.2) and now (0.06, 0.2) give 0.06/0.2 = 0.3, over the 0.25 default
            // tolerance.
            val current = hypot(
                (points[guard].x - points[lead].x) - ix,
                (points[guard].y - points[lead].y) - iy
            ) / initial
            val tolerance = when {
                shrug -> 0.06
                guide.handOnly -> 0.40
                else -> 0.25
            }
            if (current > tolerance) {
                drift = true
                break
            }
        }
        driftMs = if (drift) {
            // Each drifting call adds tick clamped to 0..500, so reaching 1000 takes at least two
            // calls; with tick 33 it takes 31. Any non-drifting call resets the total to zero.
            driftMs + tick.coerceIn(0L, 500L)
        } else {
            0L
        }
        if (!drift) return null
        return when {
            shrug -> "头留在原位，不用低头去找肩膀"
            guide.handOnly -> "先把前臂放稳在支撑上，再缓慢练习"
            scapular -> "先回到坐稳的位置，让手臂慢慢移动，不用身体追着手"
            else -> "手肘留在原处，让前臂缓慢转动"
        }
    }

    companion object {
        private fun isVisible(
            points: List<PosePoint>,
            index: Int
        ): Boolean {
            // Requires finite coordinates inside the unit square and visibility of at least 0.55;
            // a missing index counts as not visible.
            val point = points.getOrNull(index)
            return point != null &&
                point.x.isFinite() && point.y.isFinite() &&
                point.x in 0f..1f && point.y in 0f..1f &&
                point.visibility in 0.55f..1f
        }

        /**
         * Numbers not listed here map to null, which disables cycle tracking for that guide.
         */
        fun pathFor(number: String): UpperPath? = when (number) {
            "1.1.1", "1.1.4", "1.1.6", "1.2.7", "1.2.9", "1.3.10" ->
                UpperPath.EXTEND
            "1.1.2", "1.2.1", "1.2.8", "1.4.1", "1.4.8" -> UpperPath.RAISE
            "1.4.9" -> UpperPath.RAISE
            "1.2.2", "1.3.3" -> UpperPath.LATERAL
            "1.3.1", "1.3.11" -> UpperPath.REACH
            "1.1.8" -> UpperPath.SHRUG
            "1.4.2" -> UpperPath.FOREARM
            "1.4.7" -> UpperPath.Y_TO_W
            "1.4.11" -> UpperPath.OPEN_ELBOWS
            else -> null
        }
    }
}
