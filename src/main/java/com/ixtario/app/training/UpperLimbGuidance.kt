/*
 * Builds spoken coaching text for upper-limb exercises from an UpperLimbGuide, and camera
 * placement advice keyed by exercise number. timed maps elapsed seconds onto a repeating cycle and
 * returns an UpperProgress holding text and, for timed pauses, a remaining-seconds count. measured
 * picks text from a tracked progress cue and, for two exercises, borrows timed's move text to name
 * the current direction.
 */
package com.ixtario.app.training

object UpperLimbGuidance {

    fun measured(guide: UpperLimbGuide, progress: UpperProgress, direction: Int): String {
        // A wrong-direction flag overrides every cue, and the first movement step is appended.
        if (progress.wrongDirection) return ExerciseCoaching.sentences("移动方向与这一步不同，先慢慢回到起点", guide.voiceMovementSteps.first())
        val text = when (progress.cue) {
            null -> progress.text
            // Most exercises speak the last non-blank sentence of preparation split on the Chinese
            // full stop, and last throws if none exists.
            UpperCue.SETUP -> ExerciseCoaching.sentences(if (guide.number == "1.4.7") guide.voiceMovementSteps.first() else guide.preparation.split('。').last { it.isNotBlank() }, "")
            // Passing direction times the cycle length lands timed at phase 0 of that cycle, so it
            // returns move text. For "1.3.1", direction 2 picks the third list entry, and for
            // "1.3.11" an even direction picks the upward wording. A negative product is clamped
            // to 0.
            UpperCue.OUTWARD -> when (guide.number) {
                "1.1.2" -> ExerciseCoaching.sentences(guide.voiceMovementSteps[0], guide.voiceMovementSteps[1])
                "1.2.1" -> ExerciseCoaching.sentences(guide.voiceMovementSteps[0], guide.voiceMovementSteps[1])
                "1.3.1" -> timed(guide, direction * (guide.holdSeconds + 12)).text
                "1.4.7" -> guide.voiceMovementSteps[1]
                "1.3.11" -> timed(guide, direction * (guide.holdSeconds + 12)).text
                else -> guide.voiceMovementSteps.first()
            }
            UpperCue.HOLD -> when (guide.number) {
                "1.3.1" -> "在这个方向停一停，不用再往远处够。"
                "1.4.7" -> "先保持屈肘的W形，不必抬头。"
                "1.1.2" -> "双手停在舒服的位置，自然呼吸，不必碰到垫子。"
                "1.2.1" -> "双手停在舒服的位置，自然呼吸，不必碰到垫子。"
                "1.3.11" -> "在这个方向停一停，不用再往远处够。"
                else -> guide.voiceMovementSteps[1]
            }
            UpperCue.RETURN -> when (guide.number) {
                "1.3.1" -> "沿原路慢慢回到中间，停稳后再换方向。"
                "1.4.7" -> "慢慢伸回Y的位置。"
                "1.3.11" -> "沿原路慢慢回到中间，停稳后再换方向。"
                else -> guide.voiceMovementSteps.last()
            }
            UpperCue.COMPLETE -> "这一轮完成了，慢慢来，准备好再做下一轮。"
        }
        // The extra encouragement is added only while moving outward toward the target.
        return if (progress.cue == UpperCue.OUTWARD && progress.movingTowardTarget) ExerciseCoaching.sentences(text, "已经看到移动，保持平稳，舒服就好") else text
    }

    fun camera(number: String): String = when (number) {
        "1.1.1", "1.1.2", "1.1.4", "1.2.1", "1.2.7", "1.2.9", "1.3.10", "1.4.12" -> "设备放在侧前方，先拍清靠近镜头的手臂。画面里能看到肩、肘和手腕，就可以跟练。"
        "1.1.3", "1.2.2", "1.3.1", "1.3.3", "1.4.6", "1.4.7" -> "设备放在斜上方，拍清练习的手臂，避开正对伸手方向的角度。"
        "1.3.9", "1.4.3", "1.4.4" -> "摄像头靠近桌侧，拍清手、手腕和有支撑的前臂。"
        "1.3.7" -> "摄像头放在练习侧后斜方，让肩、肘、手腕和腰髋入镜。"
        "1.4.2" -> "摄像头面对前臂转动的平面，拍全练习侧肩、肘、手腕和髋部。"
        "1.4.8", "1.4.9", "1.3.11", "1.4.11" -> "把设备放在前斜方，让手臂移动的范围留在画面里。"
        else -> "设备放在前斜方，拍清练习的手臂。"
    }

    fun timed(guide: UpperLimbGuide, seconds: Int): UpperProgress {
        // Negative elapsed time is treated as the start.
        val time = seconds.coerceAtLeast(0)
        return if (guide.number == "1.1.3") {
            // The count runs from setSeconds down to 1, never reaching 0. With setSeconds 30 and
            // time 35 it gives 25, and a zero setSeconds throws on the modulo.
            UpperProgress("让双肘轻放在支撑上，舒服地停留，手不要拉头", guide.setSeconds - time % guide.setSeconds)
        } else if (guide.number == "1.3.9") {
            // Over a 20-second loop, 0–7 circles one way and 8–9 counts 2 then 1. Then 10–17
            // circles the other way, and 18–19 counts 2 then 1.
            val step = time % 20
            when {
                step in 0..7 -> UpperProgress("前臂放稳，托着手腕慢慢画小圈")
                step in 8..9 -> UpperProgress("回到起点，稍停再换方向", 10 - step)
                step in 10..17 -> UpperProgress("换一个方向，托着手腕慢慢画小圈")
                else -> UpperProgress("回到起点，放松手指", 20 - step)
            }
        } else {
        // Each cycle: 6 s moving out, the hold, then 6 s returning
        val cycle = guide.holdSeconds + 12
        // With holdSeconds 4 the cycle is 16. Phases 0–5 move out, 6–9 hold with counts 4 down to
        // 1, and 10–15 return.
        val phase = time % cycle
        val move = when (guide.number) {
            "1.4.6" -> "两臂向旁打开成T，轻轻抬离支撑面一点，不用抬很高"
            "1.2.10" -> "看清同伴给的位置，慢慢伸手靠近，不必勉强碰到"
            "1.2.11" -> "看清同伴给的位置，慢慢伸手靠近，不必勉强碰到"
            "1.4.12" -> "双掌留在原处，手肘自然伸展，肩膀轻轻向前送"
            "1.3.11" -> if (time / cycle % 2 == 0) "从起点向上慢慢擦，不用踮脚" else "从起点向侧面慢慢擦，双脚站稳"
            "1.3.1" -> listOf("从中间轻轻向头部方向伸", "从中间轻轻向身体内侧伸", "从中间轻轻向外侧伸", "从中间轻轻向脚的方向伸")[time / cycle % 4]
            else -> guide.voiceMovementSteps.first()
        }
        val rest = when (guide.number) {
            "1.2.10" -> "慢慢收回到中间，再看同伴的下一个方向"
            "1.2.11" -> "慢慢收回到中间，再看同伴的下一个方向"
            "1.3.11" -> "沿原路慢慢回到中间，停稳后再换方向"
            "1.3.1" -> "沿原路慢慢回到中间，停稳后再换方向"
            else -> guide.voiceMovementSteps.last()
        }
        return when {
            phase < 6 -> UpperProgress(move)
            phase < guide.holdSeconds + 6 -> UpperProgress(ExerciseCoaching.sentences("到舒服的位置后稳一稳", guide.securedTextBeforeMovement), guide.holdSeconds + 6 - phase)
            else -> UpperProgress(rest)
        }
        }
    }
}
