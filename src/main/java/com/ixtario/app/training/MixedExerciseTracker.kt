/*
 * Turns per-frame body or hand landmarks into coaching text, joint angles and repetition counts
 * for one guided exercise. evaluate is called once per frame with the elapsed gap. It sends hand
 * drills to hand, alternating knee drills to alternating and single-value lifts to cycle. observe
 * reduces body landmarks to an Observation of scale-normalized values, an anchor and joint angles,
 * and the first accepted one becomes the baseline that later frames are compared against. All
 * counters and phase flags live on the instance and are cleared by reset, so frames for one guide
 * must arrive in order.
 */
package com.ixtario.app.training

import com.ixtario.app.vision.PosePoint
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.hypot

class MixedExerciseTracker(private val guide: MixedExerciseGuide) {
    /**
     * The first accepted observation; its scale is reused by observe, so later values stay
     * normalized by the starting body size.
     */
    private var baseline: Observation? = null
    /**
     * Time the start pose has stayed still: 1000 ms for body exercises, or 500 ms of spread
     * fingers for hand drills, before movement counts.
     */
    private var stableMs = 0L
    /**
     * holdMs gathers time in the active position until armed; returnMs then gathers time back at
     * home.
     */
    private var holdMs = 0L
    private var returnMs = 0L
    private var armed = false
    /**
     * Index 0..3 into fingertips 8, 12, 16 and 20 for the thumb-touch sequence.
     */
    private var finger = 0
    /**
     * activeSide is the side being counted in alternating; previousSide is the side of the last
     * completed repetition.
     */
    private var activeSide: Int? = null
    private var previousSide: Int? = null
    /**
     * Set by observe on its first success, or forced through movingSide for 3.3.* guides.
     */
    private var selectedSide: Int? = null
    /**
     * For 11.1, set once one foot has stepped out alone; cycle ignores movement until then.
     */
    private var openingStep = false
    private var handLostMs = 0L
    /**
     * Last thumb-to-target distance in palm widths, compared against the first frame after a short
     * hand loss.
     */
    private var lastFingerGap: Double? = null
    var handApproached = false
        private set

    fun reset() {
        baseline = null; stableMs = 0; holdMs = 0; returnMs = 0; armed = false; finger = 0
        activeSide = null; previousSide = null; selectedSide = null; openingStep = false; handLostMs = 0L
        lastFingerGap = null; handApproached = false
    }

    /**
     * gap is the time since the previous frame in ms. In hand mode, a gap outside 0..900 resets,
     * and a gap of 501..900 counts as hand-loss time and is passed on as 0: a 700 ms gap adds 700
     * to handLostMs. In body mode, any gap outside 0..500 resets and adds no time.
     */
    fun evaluate(points: List<PosePoint>, hands: List<List<PosePoint>>, gap: Long, seconds: Int, movingSide: Int? = null): ExerciseFeedbackResult {
        if (guide.handTracking) {
            if (gap !in 0L..900L) reset() else if (gap > 500L) handLostMs += gap
            return hand(hands, gap.takeIf { it in 0L..500L } ?: 0L)
        }
        if (gap !in 0L..500L) reset()
        val safeGap = gap.takeIf { it in 0L..500L } ?: 0L
        // Changing the moving side restarts tracking and pins the new side before observe chooses
        // one.
        if (guide.number.startsWith("3.3.") && movingSide != null && selectedSide != movingSide) { reset(); selectedSide = movingSide }
        val current = observe(points) ?: run {
            // Limbs are partly seen but key joints are hidden: keep guiding instead of asking to fix the camera
            val occluded = if (guide.number.startsWith("11.")) {
                (0..1).any { segment(points, it + 23, it + 25) } &&
                    (listOf(23, 24, 25, 26).any { !visible(points, it) } ||
                        guide.number == "11.1" && !listOf(27, 28).all { visible(points, it) })
            } else guide.number.startsWith("3.3.") && (0..1).any { side ->
                listOf(side + 23, side + 25, side + 27).all { visible(points, it) }.not() &&
                    (segment(points, side + 23, side + 25) || segment(points, side + 25, side + 27)) &&
                    (0..1).none { listOf(it + 23, it + 25, it + 27).all { point -> visible(points, point) } }
            }
            reset()
            // The demo step changes every 6 seconds: at 13 seconds with 4 steps, the index is
            // (13/6)%4 = 2.
            return if (occluded) ExerciseFeedbackResult(true, guide.demoSteps[(seconds / 6) % guide.demoSteps.size], guidedView = true)
            else ExerciseFeedbackResult(false, guide.cameraPlacement)
        }
        if (guide.guidedOnly) return ExerciseFeedbackResult(
            true,
            guide.demoSteps[(seconds / 6) % guide.demoSteps.size],
            angles = current.angles
        )
        // The first observation only becomes the baseline and returns the before-start prompt.
        val start = baseline ?: current.also { baseline = it; return good(it, guide.beforeStart) }
        // The anchor may drift up to a quarter of the scale, and the scale may shrink or grow only
        // within the 0.75..1.3 ratio. For example, a scale going from 0.4 to 0.28 gives 0.7, which
        // restarts tracking.
        val moved = distance(current.anchor, start.anchor) > start.scale * 0.25
        val scaleChanged = current.scale / start.scale !in 0.75..1.3
        if (moved || scaleChanged) { reset(); return ExerciseFeedbackResult(true, "身体或镜头移动了，请回到起始位置", needsCorrection = true, angles = current.angles) }
        if (stableMs < 1000L) {
            // Any value moving more than 0.06 from the baseline (5 degrees for 3.3.4, whose value
            // is a knee angle) re-bases and restarts the stillness timer.
            val jitter = current.values.zip(start.values).any { abs(it.first - it.second) > if (guide.number == "3.3.4") 5.0 else 0.06 }
            if (jitter) { baseline = current; stableMs = 0; return good(current, guide.beforeStart) }
            stableMs += safeGap
            return good(current, guide.beforeStart)
        }
        val deltas = current.values.zip(start.values).map { it.first - it.second }
        if (guide.number.startsWith("11.") && guide.number != "11.1") return alternating(current, deltas, safeGap)
        val threshold = ExerciseObservations.mixedThreshold(guide.number)
        if (guide.number == "11.1") {
            // Horizontal ankle shift in scale units; a step counts when one foot moves past 0.12
            // while the other stays under 0.1.
            val left = abs(current.points[27].x - start.points[27].x) / start.scale
            val right = abs(current.points[28].x - start.points[28].x) / start.scale
            if (left > 0.12 && right < 0.1 || right > 0.12 && left < 0.1) openingStep = true
            // Image y grows downward, so both ankles rising more than 0.15 scale counts as a jump.
            val jumping = listOf(27,28).all { (start.points[it].y - current.points[it].y)/start.scale > 0.15 }
            if (jumping) { reset(); return ExerciseFeedbackResult(true, "双脚依次迈步，不用跳起", needsCorrection = true, angles = current.angles) }
        }
        val leg = selectedSide ?: 0
        // A knee angle under 140 degrees on the tracked leg drops any hold or return progress.
        if (guide.number.startsWith("3.3") && guide.number != "3.3.4" && angle(current.points, leg + 23, leg + 25, leg + 27) < 140.0) {
            holdMs = 0L; armed = false; returnMs = 0L
            return ExerciseFeedbackResult(true, "腿保持自然伸展，慢慢放回", needsCorrection = true, angles = current.angles)
        }
        if (guide.number == "3.3.4") {
            // Change in the hip-minus-knee vertical gap since the baseline, in scale units; above
            // 0.15 the thigh has lifted.
            val raised = (current.points[leg + 23].y - current.points[leg + 25].y - (start.points[leg + 23].y - start.points[leg + 25].y)) / start.scale
            if (raised > 0.15) { holdMs = 0L; armed = false; returnMs = 0L; return ExerciseFeedbackResult(true, guide.stopStandard, needsCorrection = true, angles = current.angles) }
        }
        val moving = deltas[0] > threshold
        // Before arming, partial motion between 35% and 100% of threshold gets encouragement. Home
        // needs |delta| under 45% of threshold, so a threshold of 0.3 requires below 0.135.
        val text = if (!armed && deltas[0] in threshold * 0.35..threshold) ExerciseCoaching.sentences(guide.demoSteps[0], "已经看到移动，慢慢来，不必追求更大幅度") else guide.demoSteps[0]
        return cycle(current, moving && !(guide.number == "11.1" && !openingStep), abs(deltas[0]) < threshold * 0.45, safeGap, text, guide.demoSteps.last())
    }

    /**
     * Both points must be visible and at least 0.05 apart.
     */
    private fun segment(p: List<PosePoint>, a: Int, b: Int) = visible(p, a) && visible(p, b) && distance(p[a], p[b]) >= 0.05

    private fun alternating(current: Observation, deltas: List<Double>, gap: Long): ExerciseFeedbackResult {
        // Unless a side is already active, the side with the larger rise is picked; a delta above
        // 0.2 counts as moving.
        val side = activeSide ?: if (deltas[0] >= deltas[1]) 0 else 1
        val moving = deltas[side] > 0.2
        // Landmark 16 - side for 11.8 and 13 + side for 11.10 must stay visible while moving, or
        // tracking restarts.
        val anchor = when (guide.number) { "11.8" -> 16 - side; "11.10" -> 13 + side; else -> null }
        if (moving && anchor != null && !visible(current.points, anchor)) { reset(); return ExerciseFeedbackResult(true, guide.demoSteps.first(), guidedView = true) }
        // Closeness of that landmark to knee 25 + side in scale units gates counting.
        val proximityReady = when (guide.number) {
            "11.8" -> distance(current.points[16 - side], current.points[25 + side]) / current.scale < 0.35
            "11.10" -> distance(current.points[13 + side], current.points[25 + side]) / current.scale < 0.65
            else -> true
        }
        if (guide.number == "11.9" && current.angles.any { it.label.endsWith("肘") && it.degrees > 140.0 }) { holdMs = 0; armed = false; returnMs = 0; return ExerciseFeedbackResult(true, "双肘轻轻弯曲，双手留在胸前", needsCorrection = true, angles = current.angles) }
        // Repeating the side of the last completed repetition is refused until the other side is
        // done.
        if (moving && previousSide != null && side == previousSide) return good(current, "先放回，再换另一侧")
        if (moving && proximityReady) activeSide = side
        val base = when (guide.number) { "11.8" -> "已经看到抬膝，让对侧的手慢慢靠近，不用弯腰去追。"; "11.10" -> "已经看到抬膝，让同侧手肘缓缓靠近，不必真的碰到。"; else -> guide.demoSteps[0] }
        val text = if (moving && !proximityReady) base else guide.demoSteps[0]
        // Home requires both sides within 0.08 of the baseline.
        val homeReady = deltas.all { abs(it) < 0.08 }
        val result = cycle(current, moving && proximityReady, homeReady, gap, text, guide.demoSteps.last())
        // Recording the side and clearing activeSide lets the next repetition pick its side anew.
        if (result.completedRepetition) { previousSide = side; activeSide = null }
        return result
    }

    /**
     * Two phases. The first stays active for max(300, holdSeconds*1000) ms to arm. The countdown
     * rounds up: with a 3000 ms hold and 1200 ms held, (1800+999)/1000 = 2 seconds. The second
     * stays home for 400 uninterrupted ms to complete the repetition.
     */
    private fun cycle(current: Observation, active: Boolean, home: Boolean, gap: Long, start: String, end: String): ExerciseFeedbackResult {
        if (!armed) {
            holdMs = if (active) holdMs + gap else 0L
            val hold = maxOf(300L, guide.holdSeconds * 1000L)
            if (holdMs >= hold) armed = true
            if (!armed) return good(current, if (active) guide.demoSteps[1] else start, if (active && guide.holdSeconds > 0) ((hold - holdMs + 999) / 1000).toInt() else null)
        }
        returnMs = if (home) returnMs + gap else 0L
        if (returnMs < 400L) return good(current, end)
        armed = false; holdMs = 0L; returnMs = 0L; openingStep = false
        return ExerciseFeedbackResult(true, "这一轮完成了，按自己的节奏继续。", completedRepetition = true, angles = current.angles)
    }

    /**
     * Measures the thumb tip (4) to a target tip distance in palm widths (5 to 17); 2.4.2 targets
     * landmark 17 with looser thresholds.
     */
    private fun hand(hands: List<List<PosePoint>>, gapRaw: Long): ExerciseFeedbackResult {
        var gap = gapRaw
        val finishTip = if (guide.number == "2.4.2") 17 else listOf(8,12,16,20)[finger]
        if (hands.size > 1) return missing("让练习的这一只手留在画面里")
        // Needs exactly 21 landmarks with the wrist, thumb tip, palm edges and target visible;
        // loss time builds up, and past 900 ms everything resets.
        if (hands.isEmpty() || hands[0].size != 21 || !listOf(0,4,5,17,finishTip).all { visible(hands[0],it) }) {
            handLostMs += gap
            if (handLostMs > 900L) reset()
            return ExerciseFeedbackResult(false, "让手腕、掌缘和正在靠近的两个手指留在画面里")
        }
        val p = hands[0]
        val palm = distance(p[5], p[17])
        if (palm < 0.06) return missing("请把镜头靠近一些，看清手掌和指尖")
        // A wrist drift over 0.65 palm widths, or a palm ratio outside 0.7..1.4, forces a restart.
        val anchor = baseline; if (anchor != null && (distance(p[0], anchor.anchor) / anchor.scale > 0.65 || palm / anchor.scale !in 0.7..1.4)) return missing("手腕放稳，再从张开手指开始")
        // For hands, the baseline keeps only the wrist as anchor and the palm width as scale.
        if (anchor == null) baseline = Observation(emptyList(), p[0], palm, emptyList(), p)
        val openness = distance(p[4], p[finishTip]) / palm
        // After a short loss of the hand, resume only if the finger gap did not jump; the gap frame itself adds no time
        if (handLostMs > 0L) { if (handLostMs > 900L) return missing("从轻轻张开手指开始"); lastFingerGap?.let { if (abs(it - openness) > 0.22) return missing("从轻轻张开手指开始") }; handLostMs = 0L; gap = 0L }
        lastFingerGap = openness
        val spread = openness > if (guide.number == "2.4.2") 0.8 else 0.5
        // Any frame that is not spread sets stableMs back to 0.
        if (stableMs < 500L) { stableMs = if (spread) stableMs + gap else 0L; return ExerciseFeedbackResult(true, "先张开手指，把手腕放稳") }
        val tipClose = openness < if (guide.number == "2.4.2") 0.45 else 0.3
        if (!armed) {
            // The first touching frame adds at most 80 ms, so one long frame cannot meet 160 ms
            // alone: gaps of 200 and then 100 give 80 and then 180, which arms.
            holdMs = if (tipClose) holdMs + if (holdMs == 0L) gap.coerceAtMost(80L) else gap else 0L
            if (holdMs < 160L) return ExerciseFeedbackResult(true, if (guide.number == "2.4.2") "拇指缓缓靠近小指根部" else "拇指轻轻靠近${listOf("食指","中指","无名指","小指")[finger]}指尖")
            armed = true; handApproached = true
        }
        // Release uses the same capped accumulation as the touch.
        returnMs = if (spread) returnMs + if (returnMs == 0L) gap.coerceAtMost(80L) else gap else 0L
        if (returnMs < 160L) return ExerciseFeedbackResult(true, "轻轻松开，再回到张开的位置")
        holdMs = 0L; returnMs = 0L; armed = false
        // For the four-finger drill, a repetition completes only after the little finger; 2.4.2
        // completes on every touch.
        val needClose = guide.number == "2.4.2" || finger == 3
        finger = if (needClose) 0 else finger + 1
        return ExerciseFeedbackResult(true, if (needClose) "完成一轮，放松后继续" else "换下一个手指，轻轻靠近", completedRepetition = needClose)
    }

    /**
     * Returns null when the required landmarks or pose checks fail, which evaluate treats as lost
     * or occluded.
     */
    private fun observe(p: List<PosePoint>): Observation? {
        if (guide.guidedOnly) {
            // Arms need elbow 13+side and wrist 15+side apart, and an elbow angle is added only
            // where 11+side is also visible; the scale is fixed at 1.0.
            val arms = (0..1).filter { visible(p, it + 13) && visible(p, it + 15) && distance(p[it + 13], p[it + 15]) >= 0.005 }
            if (arms.isEmpty()) return null
            return Observation(emptyList(), p[arms.first() + 13], 1.0, arms.filter { visible(p, it + 11) && segments(p, it + 11, it + 13, it + 15) }.map { JointAngle(if (it == 0) "左肘" else "右肘", angle(p, it + 11, it + 13, it + 15)) }, p)
        }
        if (guide.number.startsWith("11.")) {
            val stepOpenClose = guide.number == "11.1"
            val balanceRequired = listOf(23, 24, 25, 26) + if (guide.number == "11.1") listOf(27, 28) else emptyList()
            if (balanceRequired.any { !visible(p, it) }) return null
            val balanceLegs = (0..1).filter { visible(p, it + 27) && segments(p, it + 23, it + 25, it + 27) }
            if (stepOpenClose && balanceLegs.size != 2) return null
            if ((0..1).any { distance(p[it + 23], p[it + 25]) < 0.005 }) return null
            val arms = (0..1).filter { guide.number == "11.9" && listOf(11, 13, 15).all { i -> visible(p,i+it) } && segments(p, it + 11, it + 13, it + 15) }
            // Before the baseline exists, both knees must be below the hips.
            if (baseline == null && (0..1).any { p[it + 25].y <= p[it + 23].y }) return null
            // The scale is the baseline scale if present, otherwise the mean hip-to-knee length.
            val scale = baseline?.scale ?: ((distance(p[23], p[25]) + distance(p[24], p[26])) / 2)
            if (scale < 0.06) return null
            val angles = balanceLegs.map { JointAngle(if (it == 0) "左膝" else "右膝", angle(p, it + 23, it + 25, it + 27)) } +
                arms.map { JointAngle(if (it == 0) "左肘" else "右肘", angle(p, it + 11, it + 13, it + 15)) }
            // For 11.1, the ankle spread; otherwise the hip-minus-knee y per side, which grows as
            // a knee rises.
            val values = if (stepOpenClose) listOf(abs(p[27].x - p[28].x) / scale) else listOf((p[23].y - p[25].y) / scale, (p[24].y - p[26].y) / scale)
            return Observation(values, PosePoint((p[23].x + p[24].x) / 2f, (p[23].y + p[24].y) / 2f, 1f), scale, angles, p)
        }
        val legLift = guide.number.startsWith("3.3.")
        val preferred = if (legLift) listOf(23, 25, 27) else listOf(11, 23)
        val sides = (0..1).filter { side -> preferred.all { visible(p, it + side) } }
        // Lying on the side: the upper leg is the one to track; otherwise the better-seen side
        val side = selectedSide ?: sides.maxByOrNull { if (guide.posture == ExercisePosture.SIDE_LYING) -p[it + 23].y else preferred.map { point -> p[point + it].visibility }.reduce(::minOf) } ?: return null
        if (side !in sides) return null
        val hip = side + 23; val knee = side + 25; val ankle = side + 27; val shoulder = side + 11
        var anchor = p[hip]
        val kneeAngle = if (visible(p, knee) && visible(p, ankle) && segments(p, hip, knee, ankle)) angle(p, hip, knee, ankle) else null
        val scale: Double; val value: Double
        if (legLift) {
            kneeAngle ?: return null
            val legLength = distance(anchor, p[knee]); if (legLength < 0.05) return null
            val kneeExtend = guide.number == "3.3.4"
            // Rejects a knee far below the hip. Before the baseline, it also rejects a knee nearly
            // above the hip or, for 3.3.4, a knee already straighter than 135 degrees.
            val lyingUnsafe = p[knee].y - anchor.y > legLength * 0.8 || baseline == null &&
                (abs(p[knee].x - anchor.x) < legLength * 0.65 || kneeExtend && kneeAngle > 135.0)
            if (lyingUnsafe) return null
            scale = baseline?.scale ?: (legLength + distance(p[knee], p[ankle]))
            // The ankle height above the hip in scale units, or the knee angle itself for 3.3.4.
            value = if (kneeExtend) kneeAngle else (anchor.y - p[ankle].y) / scale
        } else {
            // The torso must be at least 0.1 long and mostly horizontal, with an x span of at
            // least 0.7 of its length.
            scale = distance(p[shoulder], anchor); if (scale < 0.1 || abs(p[shoulder].x - anchor.x) < scale * 0.7) return null
            val upward = guide.number == "4.4.5"
            // The value is normally the hip's height above the shoulder; for 4.4.5 it is the
            // shoulder's height above the hip, measured from the shoulder.
            value = ((if (upward) p[shoulder].y else anchor.y) - if (upward) anchor.y else p[shoulder].y) / scale
            if (upward) anchor = p[shoulder]
        }
        selectedSide = side
        val prefix = if (side == 0) "左" else "右"
        val hipAngle = if (visible(p, shoulder) && visible(p, knee) && segments(p, shoulder, hip, knee)) JointAngle("${prefix}髋", angle(p, shoulder, hip, knee)) else null
        return Observation(listOf(value), anchor, scale, listOfNotNull(hipAngle, kneeAngle?.let { JointAngle("${prefix}膝", it) }), p)
    }

    /**
     * Any such message restarts tracking.
     */
    private fun missing(text: String): ExerciseFeedbackResult { reset(); return ExerciseFeedbackResult(false, text) }
    private fun good(current: Observation, text: String, hold: Int? = null) = ExerciseFeedbackResult(true, text, holdRemainingSeconds = hold, angles = current.angles)
    // A landmark counts only with finite, in-frame coordinates and enough confidence
    private fun visible(p: List<PosePoint>, i: Int) = p.getOrNull(i)?.let { it.x.isFinite() && it.y.isFinite() && it.visibility.isFinite() && it.x in 0f..1f && it.y in 0f..1f && it.visibility in 0.6f..1f } == true
    private fun distance(a: PosePoint, b: PosePoint) = hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble())
    /**
     * The angle is taken at b; arms shorter than 0.005 give 0, and the cosine is clamped to absorb
     * rounding.
     */
    private fun angle(p: List<PosePoint>, a: Int, b: Int, c: Int): Double {
        val ab = distance(p[a], p[b]); val cb = distance(p[c], p[b])
        if (ab < 0.005 || cb < 0.005) return 0.0
        val d = ((p[a].x - p[b].x) * (p[c].x - p[b].x) + (p[a].y - p[b].y) * (p[c].y - p[b].y))
        return Math.toDegrees(acos((d / (ab * cb)).coerceIn(-1.0, 1.0)))
    }
    private fun segments(p: List<PosePoint>, a: Int, b: Int, c: Int) = distance(p[a], p[b]) >= 0.005 && distance(p[b], p[c]) >= 0.005
    /**
     * values feed the deltas, anchor and scale feed the drift check, angles go out with the
     * feedback, and points keep raw landmarks for per-point checks.
     */
    private data class Observation(val values: List<Double>, val anchor: PosePoint, val scale: Double, val angles: List<JointAngle>, val points: List<PosePoint>)
}
