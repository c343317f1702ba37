package com.ixtario.app.training

/**
 * Decides whether a haptic cue may fire for the current exercise state, debouncing by a feedback
 * key derived only from an active, valid state. A key must stay unchanged across calls for at
 * least 1,000 ms before it can fire. Cues fire at most once per 8,000 ms. The same key as the last
 * cue fires again only while the state needs correction, and a missing key clears the pending
 * candidate.
 */
class TrainingHapticThrottle {
    private var candidate: String? = null
    private var since = 0L
    private var lastAt = Long.MIN_VALUE
    private var lastKey: String? = null

    fun allow(exerciseId: String, state: ExerciseSessionState?, nowMs: Long): Boolean {
        val key = state?.takeIf { it.phase == ExercisePhase.ACTIVE && it.valid }?.let { s ->
            when {
                s.needsCorrection -> s.feedback
                // For touch-ear, only the side-specific prompts are announced.
                exerciseId == "touch-ear" && (s.feedback.contains("左手摸") || s.feedback.contains("右手摸")) -> s.feedback
                UpperLimbCatalog.find(exerciseId) != null -> s.feedback
                MixedExerciseCatalog.find(exerciseId) != null -> s.feedback
                // Only the text before the first full-width comma is kept, so feedback that
                // differs after it counts as one key.
                exerciseId == "wrist" -> s.feedback.substringBefore("，")
                else -> null
            }
        }
        if (key == null) {
            candidate = null
            return false
        }
        if (candidate != key) {
            candidate = key
            since = nowMs
            return false
        }
        if (nowMs - since < 1_000L || lastAt != Long.MIN_VALUE && nowMs - lastAt < 8_000L) {
            return false
        }
        if (state!!.needsCorrection || lastKey != key) {
            lastAt = nowMs
            lastKey = key
            return true
        }
        return false
    }
}
