/*
 * Folds valid ACTIVE session states into per-label angle ranges and means and, for scored
 * exercises, counts samples and corrections throttled by a cooldown. snapshot reads these totals
 * without clearing them.
 */
package com.ixtario.app.training

import kotlin.math.max
import kotlin.math.min

class TrainingMetricsCollector(private val exerciseId: String) {
  private data class Moments(var n: Int = 0, var low: Double = 180.0, var high: Double = 0.0, var sum: Double = 0.0)

  private val moments = linkedMapOf<String, Moments>()
  private var samples = 0
  private var corrections = 0
  private var lastError: String? = null
  private var lastAt: Long? = null
  /**
   * The first catalog hit decides; otherwise only ids in the original set, minus the two excluded
   * ones, are scored.
   */
  private val scored = UpperLimbCatalog.find(exerciseId)?.scored
    ?: MixedExerciseCatalog.find(exerciseId)?.scored
    ?: (exerciseId in ExerciseCatalog.originalIds && exerciseId !in setOf("touch-ear", "wrist"))

  fun add(nowMs: Long, state: ExerciseSessionState) {
    if (!state.valid || state.phase != ExercisePhase.ACTIVE) return
    state.angles.forEach { angle ->
      val m = moments.getOrPut(angle.label) { Moments() }
      m.n += 1
      m.low = min(m.low, angle.degrees)
      m.high = max(m.high, angle.degrees)
      m.sum += angle.degrees
    }
    if (!scored || state.angles.isEmpty()) return
    samples += 1
    if (state.needsCorrection) {
      // A repeated feedback waits 8 s and a new message waits 3.5 s, so a correction 5000 ms after
      // the last one counts only if its feedback differs.
      val cooldown = if (lastError == state.feedback) 8000L else 3500L
      if (lastAt == null || nowMs - lastAt!! >= cooldown) {
        corrections += 1
        lastError = state.feedback
        lastAt = nowMs
      }
    }
  }

  /**
   * The score drops 2 per correction and is floored at 0, so 12 corrections give 76; it is null
   * when unscored or when there are no samples.
   */
  fun snapshot() = TrainingMetrics(TrainingMetrics.VERSION, if (scored && samples > 0) (100L - corrections * 2L).coerceAtLeast(0L).toInt() else null, corrections, samples, moments.map { (label, m) -> AngleSummary(label, m.n, round(m.low), round(m.high), round(m.sum / m.n)) })
  /**
   * Keeps two decimals, so 12.3456 becomes 12.35.
   */
  private fun round(value: Double): Double = kotlin.math.round(value * 100) / 100
}
