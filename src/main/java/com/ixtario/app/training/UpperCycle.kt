/*
 * Tracks one upper-limb repetition from per-axis values sampled each tick. It captures a baseline
 * and waits for a still start, then times a hold past a path-specific threshold, then times the
 * return near the start. All timers add up tick milliseconds, and reset clears every phase so that
 * the next call captures a new baseline.
 */
package com.ixtario.app.training

import kotlin.math.abs
import kotlin.math.sqrt

class UpperCycle(private val path: UpperPath, private val holdSeconds: Int = 2) {
  private var returning = false
  private var settling = 0L
  private var holding = 0L
  private var oppositeMs = 0L
  private var baseline: DoubleArray? = null

  fun reset() {
    returning = false
    settling = 0L
    holding = 0L
    oppositeMs = 0L
    baseline = null
  }

  fun observe(values: DoubleArray, tick: Long): UpperProgress {
    // A tick outside 0..500 ms or any non-finite value drops all progress.
    if (values.isEmpty() || values.any { !it.isFinite() } || tick !in 0..500) {
      reset()
      return UpperProgress("请重新调整机位")
    }
    val origin = baseline
    // A change in the number of axes also captures a new baseline.
    if (origin == null || origin.size != values.size) {
      baseline = values.copyOf()
      settling = 0
      return UpperProgress("先在起始位置停稳", cue = UpperCue.SETUP)
    }

    val delta = values.indices.map { values[it] - origin[it] }
    // The start counts as settled after 1000 ms of ticks with every axis within 0.02 (SHRUG) or
    // 0.08 of the baseline; any drift restarts settling from a new baseline.
    if (settling < 1_000) {
      val drift = delta.any { abs(it) > if (path == UpperPath.SHRUG) 0.02 else 0.08 }
      if (drift) {
        baseline = values.copyOf()
        settling = 0
      } else settling += tick
      return UpperProgress("先在起始位置停稳", cue = UpperCue.SETUP)
    }

    val threshold = ExerciseObservations.upperThreshold(path)
    // REACH uses the vector length, LATERAL accepts either sign per axis, and the other paths need
    // every axis to rise by the threshold.
    val ready = when (path) {
      UpperPath.REACH -> sqrt(delta.sumOf { it * it }) >= threshold
      UpperPath.LATERAL -> delta.all { abs(it) >= threshold }
      else -> delta.all { it >= threshold }
    }
    val close = when (path) {
      UpperPath.REACH -> sqrt(delta.sumOf { it * it }) <= 0.1
      UpperPath.SHRUG -> delta.all { abs(it) <= 0.025 }
      else -> delta.all { abs(it) <= 0.1 }
    }

    if (returning) {
      // The values must stay close to the start for 400 ms in a row; leaving that zone resets the
      // timer.
      holding = if (close) holding + tick else 0
      if (holding >= 400) {
        reset()
        return UpperProgress("完成一次，放松后再开始", completed = true, cue = UpperCue.COMPLETE)
      }
      return UpperProgress("沿原路慢慢回到起始位置", cue = UpperCue.RETURN)
    }

    // Applies only to signed paths: any axis below minus half the threshold for 800 ms flags the
    // wrong direction and discards the hold.
    val opposite = path !in setOf(UpperPath.LATERAL, UpperPath.REACH) && delta.any { it < -threshold * 0.5 }
    oppositeMs = if (opposite) oppositeMs + tick else 0
    if (oppositeMs >= 800) {
      holding = 0
      return UpperProgress("先慢慢回到起点，再沿提示的方向移动", cue = UpperCue.OUTWARD, wrongDirection = true)
    }

    return if (ready) {
      holding += tick
      // Remaining seconds round up: with holdSeconds 2 and 1200 ms held, (2000 - 1200 + 999) /
      // 1000 gives 1.
      if (holding >= holdSeconds * 1_000L) {
        returning = true
        holding = 0
        UpperProgress("沿原路慢慢回到起始位置", cue = UpperCue.RETURN)
      } else UpperProgress("在舒适位置保持，保持自然呼吸", ((holdSeconds * 1_000L - holding + 999) / 1_000).toInt(), cue = UpperCue.HOLD)
    } else {
      holding = 0
      val message = when (path) {
        UpperPath.REACH -> "按提示慢慢伸出"
        UpperPath.EXTEND -> "在舒适范围内慢慢伸出，再沿原路收回"
        UpperPath.RAISE -> "沿示范方向慢慢抬臂，不必勉强抬高"
        UpperPath.LATERAL -> "向侧方缓慢移动，再回到中间"
        UpperPath.FOREARM -> "让手肘留在原处，缓慢转动前臂"
        UpperPath.Y_TO_W -> "从Y形弯肘收成W，再慢慢伸回"
        UpperPath.OPEN_ELBOWS -> "保持屈肘，把前臂向两旁展开"
        UpperPath.SHRUG -> "头留在原位，肩膀慢慢提起，再慢慢落回"
      }
      // Flags movement toward the target once any axis passes 35% of the threshold without
      // reaching it.
      UpperProgress(message, cue = UpperCue.OUTWARD, movingTowardTarget = delta.any { (if (path in setOf(UpperPath.LATERAL, UpperPath.REACH)) abs(it) else it) > threshold * .35 })
    }
  }
}
