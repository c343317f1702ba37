/*
 * Turns normalized pose landmarks into a cue, an optional signal and joint angles for one
 * exercise. evaluate routes UpperLimbCatalog ids to upper; other ids must have every landmark in
 * required visible before a per-exercise rule runs, so those rules index the landmarks directly.
 * forTraining retries failed checks and, when a usable limb remains, returns a guided result with
 * a timed coaching phase. Rules compare angle, distance and offset values against fixed
 * thresholds.
 */
package com.ixtario.app.training

import com.ixtario.app.vision.PosePoint
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Puts both axes in units of the longer frame side: for 640×480, (0.5, 0.5) becomes (0.5, 0.375).
 * Non-positive sizes give an empty list.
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
            // Non-finite points pass through unscaled.
            point
        } else if (point.x !in 0f..1f || point.y !in 0f..1f) {
            // Coordinates outside the normalized range are kept unscaled.
            point
        } else {
            point.copy(
                x = point.x * width / dimension,
                y = point.y * height / dimension,
            )
        }
    }
}

object ExerciseFeedback {
    /**
     * Invalid for unknown ids, negative time, any required point missing, off-frame or under 0.55
     * visibility, or points 11 and 12 under 1e-4 apart; a valid rule result gets its angles from
     * measuredAngles.
     */
    fun evaluate(
        exerciseId: String,
        points: List<PosePoint>,
        elapsedSeconds: Int = 0
    ): ExerciseFeedbackResult {
        UpperLimbCatalog.find(exerciseId)?.let { return upper(it, points, elapsedSeconds) }
        val required = required[exerciseId] ?: return invalid("暂不支持这个动作")
        if (elapsedSeconds < 0 || !required.all { points.getOrNull(it)?.let { p -> p.x.isFinite() && p.y.isFinite() && p.visibility.isFinite() && p.x in 0f..1f && p.y in 0f..1f && p.visibility in .55f..1f } == true } ||
            (11 in required && 12 in required && distance(points[11], points[12]) < 1e-4)
        ) return invalid()
        val result = when (exerciseId) {
            "shoulder" -> shoulder(points); "w-extension" -> wExtension(points); "hand-clasp" -> clasp(points)
            "squat" -> squat(points); "lunge" -> lunge(points); "bridge" -> bridge(points)
            "touch-ear" -> touchEar(points, elapsedSeconds); "wrist" -> wrist(points, elapsedSeconds)
            else -> invalid()
        }
        return if (result.valid) {
            result.copy(angles = measuredAngles(exerciseId, points))
        } else result
    }

    /**
     * True when either side's points 11/13/15 or 12/14/16 are visible and form a measurable angle.
     */
    private fun usableArm(points: List<PosePoint>): Boolean = (0..1).any { side ->
        listOf(11 + side, 13 + side, 15 + side).all { index -> points.isVisible(index) } &&
                angle(points, 11 + side, 13 + side, 15 + side) != null
    }

    /** 训练循环专用：只有在能给出节奏/方向文本时，才用“部分视野”放过完整性校验。 */
    fun forTraining(id: String, points: List<PosePoint>, seconds: Int): ExerciseFeedbackResult {
        val base = evaluate(id, points, seconds)
        // A valid result or negative time is returned unchanged; only failures get the second
        // chance below.
        if (base.valid || seconds < 0) return base
        // Leg ids are relaxed only when a required point is hidden and one chain 23/25/27 or
        // 24/26/28 still gives an angle, so a bridge rejected for its camera angle with all points
        // visible stays invalid.
        val canGuide = when (id) {
            "bridge", "squat", "lunge" -> required.getValue(id).any { !points.isVisible(it) } && (0..1).any { side ->
                listOf(23 + side, 25 + side, 27 + side).all { points.isVisible(it) } &&
                        angle(points, 23 + side, 25 + side, 27 + side) != null
            }
            "shoulder", "w-extension", "hand-clasp", "touch-ear" -> usableArm(points)
            "wrist" -> if (points.isVisible(15) && points.isVisible(16)) return wrist(points, seconds) else usableArm(points)
            else -> false
        }
        if (!canGuide) return base
        // Phases change every 8 seconds and wrap: 20 seconds over 3 phases selects index 2.
        val phases = ExerciseCoaching.details.getValue(id)
        return ExerciseFeedbackResult(
            valid = true,
            feedback = phases[(seconds / 8) % phases.size],
            guidedView = true
        )
    }

    /**
     * Finite coordinates inside the unit square and visibility from 0.55 to 1.
     */
    private fun PosePoint.visible(): Boolean =
        x.isFinite() && y.isFinite() && visibility.isFinite() && x in 0f..1f &&
                y in 0f..1f && visibility in .55f..1f

    private fun List<PosePoint>.isVisible(index: Int): Boolean =
        getOrNull(index)?.visible() == true

    /**
     * Falls back step by step: hand-only guides need one elbow-wrist pair, 1.2.9 one
     * shoulder-elbow-wrist chain, others full hip-shoulder-elbow-wrist sides, and without those a
     * usable arm still gives an unmeasured guided result.
     */
    private fun upper(guide: UpperLimbGuide, points: List<PosePoint>, seconds: Int): ExerciseFeedbackResult {
        if (seconds < 0) return invalid()
        val timed = UpperLimbGuidance.timed(guide, seconds)
        val cue = timed.text
        if (guide.handOnly) {
            val leftArm = listOf(13, 15).all { points.isVisible(it) }
            val rightArm = listOf(14, 16).all { points.isVisible(it) }
            return if (leftArm || rightArm) {
                measured(cue, correction = false).copy(holdRemainingSeconds = timed.hold)
            } else invalid("请让练习手和前臂清晰入镜")
        }
        // 任一侧的肩、肘、腕可见即可测量肘角。
        if (guide.number == "1.2.9") {
            val measurements = (0..1).mapNotNull { side ->
                val li = 11 + side
                val ei = 13 + side
                val wi = 15 + side
                if (!listOf(li, ei, wi).all { points.isVisible(it) }) return@mapNotNull null
                angle(points, li, ei, wi)?.let { degrees ->
                    JointAngle(if (side == 0) "左肘" else "右肘", degrees)
                }
            }
            return if (measurements.isEmpty()) {
                invalid("让练习侧的肩、肘和手腕留在画面里")
            } else ExerciseFeedbackResult(true, cue, angles = measurements)
        }
        // 只保留髋、肩、肘、腕都可见的一侧。
        val sides = listOf(
            listOf(23, 11, 13, 15),
            listOf(24, 12, 14, 16)
        ).mapNotNull { group ->
            group.takeIf { indexes -> indexes.all { points.isVisible(it) } }
        }
        // These guides need both sides; with only one they take the guided fallback, since &&
        // binds before || in the check below.
        val requiresBoth = guide.number in setOf("1.1.1", "1.1.2", "1.1.3", "1.1.4", "1.1.6", "1.2.1", "1.2.2", "1.2.8", "1.4.1", "1.4.6", "1.4.7", "1.4.8", "1.4.9", "1.4.11", "1.4.12")
        if (sides.isEmpty() || requiresBoth && sides.size != 2) {
            return if (usableArm(points)) {
                ExerciseFeedbackResult(true, cue, guidedView = true)
            } else invalid("让练习侧的肩、肘和手腕在画面里即可跟练")
        }
        val measuredAngles = sides.flatMapIndexed { _, group ->
            val side = if (group[0] == 23) "左" else "右"
            listOfNotNull(
                angle(points, group[0], group[1], group[2])?.let { JointAngle("${side}肩", it) },
                angle(points, group[1], group[2], group[3])?.let { JointAngle("${side}肘", it) }
            )
        }
        // One degenerate angle invalidates the result instead of returning a partial list.
        if (measuredAngles.size != sides.size * 2) return invalid()
        val armsOverhead = guide.number in setOf("1.4.1", "1.4.6", "1.4.8", "1.4.9", "1.4.12")
        val flexionCue = guide.number in setOf("1.4.2", "1.4.11")
        val armAngles = measuredAngles.filter { it.label.endsWith("肘") }
        // Guide 1.4.2 with an elbow at 160 exceeds 155, so the bent-elbow message replaces the
        // cue, needsCorrection is set and no hold is returned.
        val cautionary = armsOverhead && armAngles.any { it.degrees < 120 } ||
                flexionCue && armAngles.any { it.degrees > 155 }
        val message = if (cautionary) {
            if (armsOverhead) "手肘自然伸展，不要勉强顶直" else "保持手肘弯曲，不用把手臂伸直"
        } else cue
        return measured(message, correction = cautionary).copy(
            angles = measuredAngles,
            // 纠正时不返回保持阶段。
            holdRemainingSeconds = if (cautionary) null else timed.hold
        )
    }

    /**
     * l = 130 and r = 90 give max 130 > 125, the lower-arms cue; HOLD needs both angles within 60
     * to 125 and no torso shift.
     */
    private fun shoulder(p: List<PosePoint>): ExerciseFeedbackResult {
        val l = angle(p, 23, 11, 13) ?: return invalid(); val r = angle(p, 24, 12, 14) ?: return invalid()
        if (torsoShifted(p)) return measured("请调整身体位置，保持平稳")
        return when {
            max(l, r) > 125 -> measured("手臂稍放低一些，保持舒适")
            min(l, r) < 60 -> measured("双臂可在舒适范围内再抬高一点")
            else -> measured("保持舒适高度，自然呼吸", ExerciseSignal.HOLD)
        }
    }

    /**
     * Elbow angles must lie strictly between 105 and 135 and upper-arm angles between 40 and 85;
     * the elbow cue wins when both fail.
     */
    private fun wExtension(p: List<PosePoint>): ExerciseFeedbackResult {
        val l = angle(p, 11, 13, 15) ?: return invalid(); val r = angle(p, 12, 14, 16) ?: return invalid()
        val left = angle(p, 23, 11, 13) ?: return invalid(); val right = angle(p, 24, 12, 14) ?: return invalid()
        return when {
            l <= 105 || l >= 135 || r <= 105 || r >= 135 -> measured("调整屈肘角度，约120度，以舒适为准")
            left <= 40 || left >= 85 || right <= 40 || right >= 85 -> measured("大臂与身体夹角约60度，不勉强抬高")
            else -> measured("双臂呈W形，保持平稳，自然呼吸", ExerciseSignal.HOLD)
        }
    }

    private fun clasp(p: List<PosePoint>): ExerciseFeedbackResult {
        val l = angle(p, 11, 13, 15) ?: return invalid()
        val r = angle(p, 12, 14, 16) ?: return invalid()
        // Computed only so a degenerate shoulder triple makes the result invalid.
        angle(p, 23, 11, 13) ?: return invalid()
        angle(p, 24, 12, 14) ?: return invalid()
        return when {
            torsoShifted(p) -> measured("请坐稳，背部贴靠椅背")
            distance(p[15], p[16]) >= .15 -> measured("双手相互靠近，轻轻相扣")
            l <= 150 || r <= 150 -> measured("在舒适范围内缓慢伸直双肘")
            p[15].y >= p[0].y || p[16].y >= p[0].y -> measured("双手可在舒适范围内再抬高一点")
            else -> measured("保持舒适高度，不要憋气", ExerciseSignal.HOLD)
        }
    }

    /**
     * Points 27 and 28 at 0.2 apart with knee points 25 and 26 at 0.14 apart give 0.14 < 0.15, so
     * the knees-inward cue comes before any angle cue; zero spacing is rejected instead.
     */
    private fun squat(p: List<PosePoint>): ExerciseFeedbackResult {
        val l = angle(p, 23, 25, 27) ?: return invalid(); val r = angle(p, 24, 26, 28) ?: return invalid()
        val footWidth = abs(p[27].x.toDouble() - p[28].x)
        if (footWidth < 1e-4) return invalid("请调整拍摄位置，让双腿和双脚清晰入镜")
        val kneeWidth = abs(p[25].x.toDouble() - p[26].x)
        return when {
            kneeWidth < footWidth * .75 -> measured("扶稳支撑物，避免膝盖向内靠拢")
            min(l, r) >= 160 -> measured("扶稳支撑物，在舒适范围内缓慢下蹲", ExerciseSignal.UPRIGHT)
            max(l, r) <= 140 -> measured("保持舒适幅度，缓慢站起，不必蹲得更低", ExerciseSignal.SQUAT_LOWERED)
            else -> measured("扶稳支撑物，按舒适幅度平稳屈伸", ExerciseSignal.MOVING)
        }
    }

    /**
     * l = 90 and r = 100 miss the 15-degree gap, r is not under 95 and min 90 < 95, so the
     * adjust-stride cue is returned.
     */
    private fun lunge(p: List<PosePoint>): ExerciseFeedbackResult {
        val l = angle(p, 23, 25, 27) ?: return invalid(); val r = angle(p, 24, 26, 28) ?: return invalid()
        return when {
            min(l, r) >= 150 -> measured("向前迈步，在舒适范围内屈腿", ExerciseSignal.UPRIGHT)
            l < 95 && r - l >= 15 -> measured("保持平稳，不勉强下压", ExerciseSignal.LUNGE_LEFT)
            r < 95 && l - r >= 15 -> measured("保持平稳，不勉强下压", ExerciseSignal.LUNGE_RIGHT)
            min(l, r) >= 95 -> measured("在舒适范围内平稳还原", ExerciseSignal.MOVING)
            else -> measured("请调整步幅，让双腿位置清晰，保持平稳")
        }
    }

    /**
     * Uses left-side points only. dx 0.1 and dy 0.2 between points 11 and 23 give 0.1 < 0.3, a
     * lateral pose that is rejected; the knee must also sit within 45 to 150 degrees.
     */
    private fun bridge(p: List<PosePoint>): ExerciseFeedbackResult {
        val hip = angle(p, 11, 23, 25) ?: return invalid()
        val knee = angle(p, 23, 25, 27) ?: return invalid()
        val lateral = abs(p[11].x.toDouble() - p[23].x) < abs(p[11].y.toDouble() - p[23].y) * 1.5
        if (lateral || knee !in 45.0..150.0) return invalid("请仰卧屈膝，让摄像头从侧面看到肩、髋、膝和踝")
        return if (hip < 135) measured("在舒适范围内缓慢抬起臀部") else measured("保持舒适高度，自然呼吸", ExerciseSignal.HOLD)
    }

    /**
     * A y gap over 0.08 between points 11 and 12 is a correction; the !! holds because
     * directionCue handles this id.
     */
    private fun touchEar(p: List<PosePoint>, seconds: Int): ExerciseFeedbackResult {
        if (abs(p[11].y.toDouble() - p[12].y) > .08) return measured("请调整双肩位置，保持平稳")
        return measured(directionCue("touch-ear", seconds)!!, correction = false)
    }

    /**
     * touch-ear runs a 60-second cycle: 75 seconds gives phase 15, the right-hand cue, and phases
     * 46 to 59 fall to the final relax cue; wrist alternates every 4 seconds; other ids give null.
     */
    internal fun directionCue(id: String, seconds: Int): String? = when (id) {
        "touch-ear" -> {
            val phase = seconds % 60
            when {
                phase in 0..5 || phase in 30..35 -> "左手摸右耳"
                phase in 6..9 || phase in 16..19 || phase in 36..39 -> "放下手臂，轻轻放松"
                phase in 10..15 || phase in 40..45 -> "右手摸左耳"
                phase in 20..29 -> "调整呼吸，双肩保持平稳"
                else -> "放下手臂，放松"
            }
        }
        "wrist" -> if (seconds % 8 < 4) "双掌轻轻合拢，慢慢向前倾一点" else "慢慢回到中间，让前臂放松"
        else -> null
    }

    private fun wrist(p: List<PosePoint>, seconds: Int): ExerciseFeedbackResult {
        // Points 15 and 16 more than 0.25 apart give a correction.
        if (distance(p[15], p[16]) > .25) return measured("请让双手轻轻靠近，不勉强贴紧")
        return measured(directionCue("wrist", seconds)!!, correction = false)
    }
    /**
     * A horizontal offset over 0.15 between points 11 and 23, or 12 and 24, counts as shifted.
     */
    private fun torsoShifted(p: List<PosePoint>): Boolean = abs(p[11].x.toDouble() - p[23].x) > .15 || abs(p[12].x.toDouble() - p[24].x) > .15
    private fun distance(a: PosePoint, b: PosePoint): Double = hypot(a.x.toDouble() - b.x, a.y.toDouble() - b.y)
    /**
     * Angle at b between rays b→a and b→c, from their atan2 directions folded into 0..180: rays
     * (0, −1) and (1, 0) give |0 − (−90)| = 90. Null when either ray is shorter than 1e-4 or the
     * result is not finite.
     */
    internal fun angle(p: List<PosePoint>, a: Int, b: Int, c: Int): Double? {
        val ax = p[a].x.toDouble() - p[b].x; val ay = p[a].y.toDouble() - p[b].y
        val cx = p[c].x.toDouble() - p[b].x; val cy = p[c].y.toDouble() - p[b].y
        if (ax * ax + ay * ay < 1e-8 || cx * cx + cy * cy < 1e-8) return null
        var v = abs(Math.toDegrees(atan2(cy, cx) - atan2(ay, ax)))
        if (v > 180) v = 360 - v
        return v.takeIf(Double::isFinite)
    }

    private fun invalid(
        message: String = "关键点不清晰，请调整位置，让所需部位进入画面"
    ): ExerciseFeedbackResult =
        ExerciseFeedbackResult(valid = false, feedback = message)

    /**
     * needsCorrection defaults to true only without a signal, so HOLD or UPRIGHT states are not
     * corrections.
     */
    private fun measured(
        cue: String,
        signal: ExerciseSignal = ExerciseSignal.NONE,
        correction: Boolean = signal == ExerciseSignal.NONE
    ): ExerciseFeedbackResult =
        ExerciseFeedbackResult(valid = true, feedback = cue, signal = signal, needsCorrection = correction)

    /**
     * Triples with any hidden point are skipped; bridge reports the left side only.
     */
    private fun measuredAngles(exerciseId: String, points: List<PosePoint>): List<JointAngle> = when (exerciseId) {
        "shoulder" -> listOf("左肩" to listOf(23, 11, 13), "右肩" to listOf(24, 12, 14))
        "w-extension" -> listOf("左肘" to listOf(11, 13, 15), "右肘" to listOf(12, 14, 16))
        "hand-clasp", "touch-ear" -> listOf("左肘" to listOf(11, 13, 15), "右肘" to listOf(12, 14, 16))
        "squat", "lunge" -> listOf("左膝" to listOf(23, 25, 27), "右膝" to listOf(24, 26, 28))
        "bridge" -> listOf("左髋" to listOf(11, 23, 25), "左膝" to listOf(23, 25, 27))
        else -> emptyList()
    }.mapNotNull { (label, indices) ->
        if (!indices.all { points.isVisible(it) }) return@mapNotNull null
        angle(points, indices[0], indices[1], indices[2])?.let { JointAngle(label, it) }
    }

    /**
     * Points evaluate requires to be visible per id; ids absent here are unsupported there.
     */
    private val required = mapOf(
        "shoulder" to listOf(11, 12, 13, 14, 23, 24),
        "w-extension" to listOf(11, 12, 13, 14, 15, 16, 23, 24),
        "hand-clasp" to listOf(0, 11, 12, 13, 14, 15, 16, 23, 24),
        "squat" to listOf(23, 24, 25, 26, 27, 28),
        "lunge" to listOf(23, 24, 25, 26, 27, 28),
        "bridge" to listOf(11, 23, 25, 27),
        "touch-ear" to listOf(11, 12), "wrist" to listOf(11, 12, 15, 16)
    )
}
