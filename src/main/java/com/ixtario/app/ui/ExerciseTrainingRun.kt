/*
 * Runs one ExerciseSession, feeding it pose frames through update and frameless clock steps
 * through tick, and turns the finished session into at most one TrainingCompletion. Along the way
 * it keeps elapsed time as the span from the first to the last accepted timestamp minus paused
 * spans. It also keeps observed time from closely spaced valid active frames, and a count of valid
 * active frames. Timestamps must rise: update and tick drop any at or before lastUpdateAt, and
 * every call is ignored once interrupt has run. pause and resume bracket paused time, and
 * takeCompletion yields a result only after the session reaches FINISHED by itself.
 */
package com.ixtario.app.ui

import com.ixtario.app.training.ExerciseCatalog
import com.ixtario.app.training.ExerciseDefinition
import com.ixtario.app.training.ExercisePhase
import com.ixtario.app.training.ExerciseSession
import com.ixtario.app.training.ExerciseSessionState
import com.ixtario.app.training.TrainingMetricsCollector
import com.ixtario.app.vision.PosePoint
import java.time.Instant
import java.time.temporal.ChronoUnit

class ExerciseTrainingRun(
    val exerciseId: String,
    startedAt: Instant,
    private val definition: ExerciseDefinition = requireNotNull(ExerciseCatalog.find(exerciseId)),
) {
    private val session = ExerciseSession(definition)
    /**
     * Kept at millisecond precision, like endedAt in takeCompletion.
     */
    private val startedAt = startedAt.truncatedTo(ChronoUnit.MILLIS)
    /**
     * Starting at -1 lets a first frame stamped 0 pass the nowMs <= lastUpdateAt check.
     */
    private var lastUpdateAt = -1L
    private var firstUpdateAt: Long? = null
    private var pausedAt: Long? = null
    /**
     * pausedAt marks the open pause; resume folds its length into pausedMs.
     */
    private var pausedMs = 0L
    /**
     * Cleared by pause and resume so the first frame afterwards adds no gap to observedMs.
     */
    private var lastFrameAt: Long? = null
    private var observedMs = 0L
    /**
     * Set once a completion is returned, so later calls give null.
     */
    private var delivered = false
    private var naturallyFinished = false
    private var interrupted = false

    var validSamples = 0
        private set

    private val metrics = TrainingMetricsCollector(exerciseId)

    val state: ExerciseSessionState get() = session.state
    /**
     * Example: first accepted stamp 1000, last 9000, pausedMs 2000 gives 6000; the result never
     * goes below 0.
     */
    val elapsedMs: Long
        get() {
            val end = lastUpdateAt
            val start = firstUpdateAt ?: end
            return (end - start - pausedMs).coerceAtLeast(0L)
        }

    fun update(nowMs: Long, points: List<PosePoint>, hands: List<List<PosePoint>> = emptyList()) {
        if (interrupted) return
        if (state.phase == ExercisePhase.FINISHED || state.phase == ExercisePhase.PAUSED || nowMs <= lastUpdateAt) return
        lastUpdateAt = nowMs
        if (firstUpdateAt == null) firstUpdateAt = nowMs
        // Only gaps of at most 500 ms between two valid active frames count as observed time.
        val previousFrame = lastFrameAt
        // Read before session.update, so this is the previous frame's validity.
        val wasValid = state.valid
        lastFrameAt = nowMs
        // The phase before this frame is applied, so the frame that moves the session into ACTIVE
        // is not counted as active.
        val phaseAtFrame = state.phase
        val state = session.update(nowMs, points, hands)
        // Example: two valid active frames at 1000 and 1300 add 300 ms; a 600 ms gap or a repeated
        // stamp adds nothing.
        if (phaseAtFrame == ExercisePhase.ACTIVE && wasValid && state.valid &&
            previousFrame != null && nowMs - previousFrame in 1..500
        ) observedMs += nowMs - previousFrame
        // Metrics are sampled on the exercise clock, which leaves out paused time.
        if (phaseAtFrame == ExercisePhase.ACTIVE) metrics.add(nowMs - pausedMs, state)
        // The count stops at Int.MAX_VALUE instead of overflowing.
        if (phaseAtFrame == ExercisePhase.ACTIVE && state.valid && validSamples < Int.MAX_VALUE) validSamples += 1
        // Only a session that reaches FINISHED through its own updates marks the run as naturally
        // finished.
        naturallyFinished = state.phase == ExercisePhase.FINISHED
    }

    fun tick(nowMs: Long) {
        if (interrupted) return
        if (state.phase == ExercisePhase.FINISHED || state.phase == ExercisePhase.PAUSED || nowMs <= lastUpdateAt) return
        val previousFrame = lastFrameAt
        // In PREPARING and REST every tick advances the session. In other phases a tick within 500
        // ms of the last frame is skipped. For example, with a frame at 1000, a tick at 1400
        // returns and one at 1600 updates.
        if (state.phase != ExercisePhase.PREPARING && state.phase != ExercisePhase.REST &&
            previousFrame != null && nowMs - previousFrame <= 500
        ) return
        lastUpdateAt = nowMs
        if (firstUpdateAt == null) firstUpdateAt = nowMs
        val state = session.update(nowMs, emptyList())
        naturallyFinished = state.phase == ExercisePhase.FINISHED
    }

    fun pause(nowMs: Long) {
        if (interrupted) return
        if (state.phase == ExercisePhase.PAUSED || state.phase == ExercisePhase.FINISHED) return
        // An equal stamp is accepted here, unlike in update and tick.
        if (nowMs < lastUpdateAt) return
        session.pause(nowMs)
        // A pause before any frame still starts the elapsed clock.
        if (firstUpdateAt == null) firstUpdateAt = nowMs
        pausedAt = nowMs
        // Moving lastUpdateAt to the pause moment freezes elapsedMs while paused.
        lastUpdateAt = nowMs
        lastFrameAt = null
    }

    fun resume(nowMs: Long) {
        if (interrupted) return
        if (state.phase != ExercisePhase.PAUSED || nowMs < lastUpdateAt) return
        session.resume(nowMs)
        // Example: paused at 5000 and resumed at 8000 adds 3000. With the first stamp at 1000,
        // elapsedMs is 4000 both at the pause and right after resume.
        pausedMs += nowMs - (pausedAt ?: nowMs)
        pausedAt = null
        lastFrameAt = null
        lastUpdateAt = nowMs
    }

    /**
     * Permanent: later update, tick, pause and resume return at once, and takeCompletion returns
     * null.
     */
    fun interrupt(nowMs: Long) {
        interrupted = true
        naturallyFinished = false
        session.stop(nowMs)
    }

    fun takeCompletion(endedAt: Instant): TrainingCompletion? {
        if (!naturallyFinished || interrupted || delivered) return null
        // A non-null guided duration selects the guided path; otherwise the measured path below is
        // used.
        val guided = session.finishedGuidedMs
        if (guided != null) {
            delivered = true
            // Reps and samples are reported only when the definition has a cycle and at least one
            // valid sample was seen. Otherwise they are reported as 0 with the fallback note.
            val countsPerformance = definition.contentGuide?.cycle != null && validSamples > 0
            return TrainingCompletion(
                exerciseId = exerciseId,
                startedAt = startedAt,
                endedAt = endedAt.truncatedTo(ChronoUnit.MILLIS),
                validSamples = if (countsPerformance) validSamples else 0,
                reps = if (countsPerformance) state.reps else 0,
                elapsedMs = guided,
                countingNote = if (countsPerformance)
                    "\u6e05\u6670\u753b\u9762\u4e2d\u5df2\u8bc6\u522b ${state.reps} \u6b21\u5f80\u8fd4"
                else "\u5df2\u5b8c\u6210\u8ddf\u7ec3\uff0c\u672a\u6d4b\u91cf",
                observedMs = if (countsPerformance && definition.contentGuide?.cycle?.version == 2)
                    observedMs.coerceAtMost(guided) else null,
            )
        }
        // The measured path needs a valid sample; without one it returns null and leaves delivered
        // false.
        if (validSamples <= 0) return null
        delivered = true
        val summary = when {
            // No note is given when reps were counted or the primary count is disabled. Otherwise
            // the note follows what the session saw: a movement excursion first, then the primary
            // area, else the fallback.
            state.reps != 0 || session.primaryCountDisabled -> null
            session.observedExcursion -> "\u770b\u5230\u4e86\u52a8\u4f5c\uff0c\u8fd8\u6ca1\u6709\u786e\u8ba4\u4e00\u6b21\u5b8c\u6574\u5f80\u8fd4\u3002"
            session.observedPrimary -> "\u770b\u5230\u4e86\u7ec3\u4e60\u90e8\u4f4d\uff0c\u6682\u672a\u8fa8\u8ba4\u51fa\u6e05\u695a\u7684\u5f80\u8fd4\u3002"
            else -> "\u5df2\u5b8c\u6210\u8ddf\u7ec3\uff0c\u753b\u9762\u4fe1\u606f\u4e0d\u8db3\uff0c\u65e0\u6cd5\u5224\u65ad\u6b21\u6570\u3002"
        }
        return TrainingCompletion(
            exerciseId = exerciseId,
            startedAt = startedAt,
            endedAt = maxOf(startedAt, endedAt.truncatedTo(ChronoUnit.MILLIS)),
            validSamples = validSamples,
            reps = state.reps,
            elapsedMs = elapsedMs,
            metrics = metrics.snapshot(),
            countingNote = summary,
        )
    }
}
