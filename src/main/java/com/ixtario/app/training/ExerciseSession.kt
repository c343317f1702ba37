/*
 * A timed exercise session that moves through preparing, active, rest, paused and finished phases,
 * driven by caller-supplied monotonic timestamps and pose frames. Each call to update, pause,
 * resume or stop advances private timers, feeds the frame to whichever trackers the exercise
 * definition enables, and rebuilds the shared state through publish. During the active phase,
 * repetitions come from the counter, the trackers or sustained holds; fixed set boundaries and
 * hold completions switch to rest. Times must not decrease between calls, and any rejected time or
 * phase change clears the trackers' frame-to-frame continuity.
 */
package com.ixtario.app.training

import com.ixtario.app.vision.PosePoint

/** Clock-injectable training state machine. */
class ExerciseSession(
    private val exercise: ExerciseDefinition,
) {
    /**
     * Holds the most recent snapshot; it is replaced only by publish, and every public call
     * returns it.
     */
    var state: ExerciseSessionState
        private set
    val primaryCountDisabled: Boolean =
        exercise.format != ExerciseFormat.REPETITION

    /**
     * Catalog lookups happen only when the definition has no content guide, so configured content
     * and catalog guides never both drive one session.
     */
    private val guide = if (exercise.contentGuide != null) null else UpperLimbCatalog.find(exercise.id)
    private val upperTracker = guide?.let(::UpperLimbTracker)
    private val mixedGuide = if (exercise.contentGuide != null) null else MixedExerciseCatalog.find(exercise.id)
    private val mixedTracker = mixedGuide?.let(::MixedExerciseTracker)
    /**
     * A repetition counter exists only for repetition-format exercises, unless a mixed guide
     * tracks hands instead.
     */
    private val counter =
        if (
            exercise.format == ExerciseFormat.REPETITION &&
            mixedGuide?.handTracking != true
        ) HomeRepetitionCounter(exercise.id) else null
    private val configuredTracker = exercise.contentGuide?.cycle?.let(::PoseCycleTracker)
    private val durationMs = exercise.durationSeconds.toLong() * 1_000L
    private var activeRemainingMs = durationMs
    /**
     * Preparation, active and rest time are kept in milliseconds and rounded up to whole seconds
     * only when published.
     */
    private var preparationRemainingMs = exercise.pacing.preparation * 1_000L
    private var restRemainingMs = 0L
    private var phase = ExercisePhase.PREPARING
    private var pausedPhase = ExercisePhase.PREPARING
    private var ending = false
    private var stoppedEarly = false
    private var lastTimeMs: Long? = null
    private var previous: ExerciseFeedbackResult? = null
    private var holdMs = 0L
    private var repetitions = 0
    var observedPrimary: Boolean = false
        private set
    var observedExcursion: Boolean = false
        private set

    /**
     * Non-null only for content-guided sessions that ran out their active time without stop; it
     * then equals durationMs, because activeRemainingMs is zero.
     */
    internal val finishedGuidedMs: Long?
        get() = exercise.contentGuide
            ?.takeIf { !stoppedEarly && phase == ExercisePhase.FINISHED && activeRemainingMs == 0L }
            ?.let { durationMs - activeRemainingMs }

    /**
     * Elapsed active times at which a set boundary falls; for example 3 sets of 60 s give [60000,
     * 120000], and a single set gives none.
     */
    private val fixedRestPoints =
        (1 until exercise.pacing.sets).map { exercise.setSeconds * it * 1_000L }
    private var setStartRemainingMs = durationMs
    private val completedRestPoints = mutableSetOf<Long>()
    private var releaseBreak = false
    private var cycleCue: String? = null
    private var cueUntilRemainingMs = 0L
    private var cycleCueIndex = 0
    private var guidedCycle = 0L

    init {
        // Catalog exercises are always accepted; otherwise only guided-direction exercises that
        // carry their own content guide are.
        require(
            ExerciseCatalog.find(exercise.id) != null ||
                (exercise.contentGuide != null && exercise.format == ExerciseFormat.GUIDED_DIRECTION)
        ) { "Unknown exercise: ${exercise.id}" }
        require(exercise.durationSeconds > 0) { "Duration must be positive" }
        state = ExerciseSessionState(
            phase = ExercisePhase.PREPARING,
            remainingSeconds = exercise.pacing.preparation,
            reps = 0,
            feedback = exercise.steps,
            valid = false,
        )
    }

    /** Advances the timers and evaluates the given pose frame. */
    fun update(
        nowMs: Long,
        points: List<PosePoint>,
        hands: List<List<PosePoint>> = emptyList(),
    ): ExerciseSessionState {
        if (phase == ExercisePhase.FINISHED) return state
        // Update rejects a repeated timestamp, while pause and resume accept one.
        if (!acceptsTime(nowMs, allowSame = false)) return rejectTime()
        // The first accepted frame has no earlier time, so it advances nothing.
        val deltaMs = lastTimeMs?.let { nowMs - it } ?: 0L
        lastTimeMs = nowMs
        if (phase == ExercisePhase.PAUSED) return publish("已暂停")

        // One late frame advances the timers by at most 500 ms, so a stall cannot consume a large
        // part of a phase.
        val frameMs = deltaMs.coerceAtMost(500L)
        when (phase) {
            ExercisePhase.PREPARING -> {
                preparationRemainingMs = (preparationRemainingMs - frameMs).coerceAtLeast(0L)
                if (preparationRemainingMs == 0L) {
                    phase = ExercisePhase.ACTIVE
                    clearContinuity()
                    return publish(ExerciseCoaching.movement(exercise))
                }
                return publish(exercise.steps)
            }
            ExercisePhase.REST -> {
                if (releaseBreak) {
                    // After a hold-completed set the short break still drains active time, but
                    // never by more than the rest left, so the break counts toward the exercise
                    // duration.
                    activeRemainingMs = (activeRemainingMs - minOf(frameMs, restRemainingMs)).coerceAtLeast(0L)
                }
                restRemainingMs = (restRemainingMs - frameMs).coerceAtLeast(0L)
                if (restRemainingMs == 0L) {
                    phase = if (ending) ExercisePhase.FINISHED else ExercisePhase.ACTIVE
                    clearContinuity()
                    if (ending) return publish("本次练习已结束")
                    // Only a normal break starts a new set window; after a release break the set
                    // start stays where it was.
                    if (!releaseBreak) setStartRemainingMs = activeRemainingMs
                    releaseBreak = false
                    announceNextCycle()
                    val goal = exercise.contentGuide?.nextSet
                        ?: "休息好了，我们慢慢再来"
                    val body = guide?.voiceMovementSteps?.first()
                        ?: mixedGuide?.demoSteps?.first()
                        ?: exercise.completionMotion
                    return publish(
                        ExerciseCoaching.sentences(goal, body),
                    )
                }
                return publish(ExerciseCoaching.recovery(exercise))
            }
            // The unclamped delta is passed on so that the active logic can itself detect gaps
            // over 500 ms.
            ExercisePhase.ACTIVE -> return updateActive(points, hands, deltaMs)
            ExercisePhase.PAUSED,
            ExercisePhase.FINISHED,
            -> return state
        }
    }

    fun pause(nowMs: Long): ExerciseSessionState {
        if (phase == ExercisePhase.FINISHED) return state
        if (!acceptsTime(nowMs, allowSame = true)) return rejectTime()
        lastTimeMs = nowMs
        if (phase != ExercisePhase.PAUSED) {
            pausedPhase = phase
            phase = ExercisePhase.PAUSED
            clearContinuity()
        }
        return publish("已暂停")
    }

    fun resume(nowMs: Long): ExerciseSessionState {
        // Resume restores whichever phase was interrupted, including preparing or rest.
        if (phase != ExercisePhase.PAUSED) return state
        if (!acceptsTime(nowMs, allowSame = true)) return rejectTime()
        lastTimeMs = nowMs
        phase = pausedPhase
        clearContinuity()
        return publish("已继续，请重新按提示调整姿态")
    }

    fun stop(nowMs: Long): ExerciseSessionState {
        if (phase == ExercisePhase.FINISHED) return state
        stoppedEarly = true
        // Stop never rejects a time: a negative or earlier value keeps the last accepted time, so
        // lastTimeMs never moves backwards.
        lastTimeMs = if (nowMs < 0L) {
            lastTimeMs
        } else {
            lastTimeMs?.let { if (nowMs >= it) nowMs else it } ?: nowMs
        }
        phase = ExercisePhase.FINISHED
        clearContinuity()
        return publish("本次练习已结束")
    }

    private fun updateActive(
        points: List<PosePoint>,
        hands: List<List<PosePoint>>,
        deltaMs: Long,
    ): ExerciseSessionState {
        val repetitionBefore = repetitions
        // A positive value marks a gap of more than 500 ms since the last frame, which breaks hold
        // and tracker continuity but keeps the counter's progress.
        val counts = deltaMs.compareTo(500L)
        if (counts > 0) clearContinuity(resetCounter = false)
        val counted = counter?.observe(points, lastTimeMs!!)
        if (counted?.visible == true) observedPrimary = true
        if (counted?.moved == true) observedExcursion = true
        val tracked = configuredTracker?.observe(
            points,
            lastTimeMs!!,
            exercise.completionMotion,
        )
        // The configured tracker wins; a content-guided exercise without a cycle gets a fixed
        // invalid result, and catalog exercises use per-second training feedback.
        val pose = tracked ?: if (exercise.contentGuide != null) {
            ExerciseFeedbackResult(false, exercise.completionMotion)
        } else {
            ExerciseFeedback.forTraining(
                exercise.id,
                points,
                ((durationMs - activeRemainingMs) / 1_000).toInt(),
            )
        }
        val mixedResult = mixedTracker?.evaluate(
            points,
            hands,
            deltaMs,
            ((durationMs - activeRemainingMs) / 1_000).toInt(),
            counter?.movingSide,
        )
        // Mixed-tracker results take priority over the upper-limb tracker, which refines the basic
        // pose result with a delta limited to 0..500 ms.
        val measurement = when {
            mixedResult != null -> mixedResult
            upperTracker != null -> upperTracker.evaluate(
                points,
                pose,
                deltaMs.takeIf { it in 0..500L } ?: 0L,
            )
            else -> pose
        }
        // If the pose checks fail but the counter can see the body, the frame is still treated as
        // valid and the first demo step is shown as a correction.
        val currentResult = if (!measurement.valid && counted?.visible == true) {
            ExerciseFeedbackResult(
                true,
                guide?.voiceMovementSteps?.first()
                    ?: mixedGuide?.demoSteps?.first() ?: exercise.completionMotion,
                needsCorrection = true,
            )
        } else {
            measurement
        }
        if (mixedGuide?.handTracking == true) {
            if (measurement.valid && !measurement.guidedView) observedPrimary = true
            if (mixedTracker?.handApproached == true) observedExcursion = true
        }

        val counterCompleted = counted?.completed == true
        // A tracker-reported repetition is counted only when there is no counter or an upper-limb
        // tracker exists, so one movement is not counted twice.
        val completed = counterCompleted ||
            (
                (counter == null || upperTracker != null) &&
                    measurement.completedRepetition
                )
        if (completed) {
            repetitions++
            if (counter != null) {
                // A cycle credited by a tracker rather than the counter is handed to the counter,
                // and the trackers restart.
                if (counted?.completed != true) counter.acceptQualityCycle()
                upperTracker?.reset()
                mixedTracker?.reset()
            }
        }

        // Hold time accrues only between two consecutive valid frames no more than 500 ms apart.
        val contiguous = currentResult.valid && previous?.valid == true && counts <= 0
        val holdDeltaMs = if (contiguous) deltaMs else 0L
        activeRemainingMs = (activeRemainingMs - deltaMs.coerceAtMost(500L)).coerceAtLeast(0L)
        if (!currentResult.valid) clearContinuity(resetCounter = false)
        var cue = currentResult.feedback
        var setComplete = false

        // A sustained hold counts as a repetition and completes the set.
        if (
            currentResult.valid &&
            currentResult.signal == ExerciseSignal.HOLD &&
            exercise.format == ExerciseFormat.HOLD
        ) {
            // A hold starts from zero on the first HOLD frame and must reach 5 s for the bridge or
            // 10 s otherwise; reaching it counts one repetition and ends the set.
            holdMs = if (previous?.signal == ExerciseSignal.HOLD) holdMs + holdDeltaMs else 0L
            if (holdMs >= if (exercise.id == "bridge") 5_000L else 10_000L) {
                repetitions++
                setComplete = true
            }
        } else {
            holdMs = 0L
        }

        if (counted != null && completed && !currentResult.needsCorrection) {
            cue = "这次往返看到了，按自己的节奏继续。"
        }

        // Once active time is used up the session enters its ending rest, or finishes at once if
        // the ending pace is zero.
        if (activeRemainingMs == 0L) {
            ending = true
            restRemainingMs = exercise.pacing.ending * 1_000L
            phase = if (restRemainingMs == 0L) ExercisePhase.FINISHED else ExercisePhase.REST
            clearContinuity()
            return publish(ExerciseCoaching.sentences("练习时间到了", ExerciseCoaching.recovery(exercise)))
        }

        val elapsedMs = durationMs - activeRemainingMs
        if (repetitions > repetitionBefore) announceNextCycle()
        // Guides without a path (other than the listed exceptions) and guided-only mixed exercises
        // get a periodic cue cycle, e.g. holdSeconds 8 gives 20 s.
        val normalRestCycleMs = when {
            guide != null &&
                UpperLimbTracker.pathFor(guide.number) == null &&
                guide.number != "1.1.3" -> {
                val seconds = if (guide.number == "1.3.9") 20 else guide.holdSeconds + 12
                seconds * 1_000L
            }
            mixedGuide?.guidedOnly == true -> 18_000L
            else -> null
        }
        // With a 20 s cycle, 41 s elapsed gives cycle 2; if guidedCycle was 1, a new cue is
        // announced and guidedCycle becomes 2.
        val realTimeCuePhase = normalRestCycleMs != null &&
            elapsedMs / normalRestCycleMs > guidedCycle
        if (realTimeCuePhase) {
            guidedCycle = elapsedMs / normalRestCycleMs!!
            announceNextCycle()
        }
        val due = fixedRestPoints.filter { elapsedMs >= it && it !in completedRestPoints }
        val counterHoldActive = if (completed) {
            false
        } else {
            val side = counter?.movingSide
            // Without a moving side, a hold counts as active while the measurement reports hold
            // seconds left or holdMs is running; with one, the counter is always treated as
            // holding unless a repetition just completed.
            if (side == null) (currentResult.holdRemainingSeconds ?: 0) > 0 || (holdMs > 0 && !setComplete) else true
        }
        // A due set boundary waits for an active hold, but no longer than 12 s past the first due
        // point.
        val deferredBreak = due.isNotEmpty() && (!counterHoldActive || elapsedMs - due.first() >= 12_000L)
        if (setComplete || deferredBreak) {
            // All overdue boundaries are marked together, so passing two points in one frame gives
            // only one rest.
            completedRestPoints += due
            phase = ExercisePhase.REST
            // A release break happens only when a hold completed the set with no fixed boundary
            // due; it lasts at most 3 s and never longer than the active time left.
            releaseBreak = setComplete && due.isEmpty()
            restRemainingMs = if (releaseBreak) {
                minOf(3_000L, activeRemainingMs)
            } else {
                exercise.pacing.rest * 1_000L
            }
            clearContinuity()
            // A content-guided exercise with zero rest skips the rest phase and starts the next
            // set at once.
            if (restRemainingMs == 0L && exercise.contentGuide != null) {
                phase = ExercisePhase.ACTIVE
                setStartRemainingMs = activeRemainingMs
                return publish(
                    ExerciseCoaching.sentences(exercise.contentGuide.nextSet, exercise.completionMotion),
                )
            }
            return publish(ExerciseCoaching.recovery(exercise))
        }
        val nextBreak = fixedRestPoints.firstOrNull { it !in completedRestPoints } ?: durationMs
        // Within 7 s of the next boundary, or the end of the exercise, a closing cue replaces the
        // plan unless a correction or a hold is pending.
        val nearSetEnd = nextBreak - elapsedMs <= 7_000L &&
            !currentResult.needsCorrection &&
            ((currentResult.holdRemainingSeconds ?: 0) == 0 && holdMs == 0L)

        previous = currentResult
        val planned = if (exercise.contentGuide != null) {
            null
        } else {
            ExerciseFeedback.directionCue(
                exercise.id,
                (elapsedMs / 1_000).toInt(),
            )
        }
        val cycleMovement = planned ?: ExerciseCoaching.movement(exercise)
        val plan = if (nearSetEnd) {
            cycleCue = null
            "这一组快结束了，这一次按自己的节奏做完，慢慢回位，不急着再做一次。"
        } else {
            cycleMovement
        }
        return publish(
            cue = if (!currentResult.valid || !currentResult.needsCorrection && (planned != null || nearSetEnd)) {
                plan
            } else {
                cue
            },
            valid = currentResult.valid,
            measurement = if (currentResult.valid) currentResult else null,
            planned = plan,
        )
    }

    private fun acceptsTime(nowMs: Long, allowSame: Boolean): Boolean {
        if (nowMs < 0L) return false
        return lastTimeMs?.let { if (allowSame) nowMs >= it else nowMs > it } ?: true
    }

    private fun rejectTime(): ExerciseSessionState {
        clearContinuity()
        return publish("时间输入无效，请使用连续的单调时间")
    }

    private fun clearContinuity(resetCounter: Boolean = true) {
        configuredTracker?.reset()
        if (resetCounter) counter?.reset()
        upperTracker?.reset()
        // Hand-tracking mixed trackers keep their state on partial resets and are cleared only on
        // full ones.
        if (resetCounter || mixedGuide?.handTracking != true) mixedTracker?.reset()
        previous = null
        holdMs = 0L
    }

    private fun announceNextCycle() {
        val cues = listOf(
            "再来一次，慢慢开始。",
            "我们继续，按自己的节奏来。",
            "准备好再做下一次，不用赶。",
        )
        // Cues rotate in order; for example the fifth call uses index 4 % 3 = 1.
        cycleCue = cues[cycleCueIndex++ % cues.size]
        // The cue stays visible for the next 5 s of active time, because publish shows it only
        // while activeRemainingMs is above this mark.
        cueUntilRemainingMs = activeRemainingMs - 5_000L
    }

    private fun publish(
        cue: String,
        valid: Boolean = false,
        measurement: ExerciseFeedbackResult? = null,
        planned: String? = null,
    ): ExerciseSessionState {
        // While paused, the timer shown is the one of the interrupted phase.
        val displayedPhase = if (phase == ExercisePhase.PAUSED) pausedPhase else phase
        val remainingMs = when (displayedPhase) {
            ExercisePhase.PREPARING -> preparationRemainingMs
            ExercisePhase.ACTIVE -> activeRemainingMs
            ExercisePhase.REST -> restRemainingMs
            ExercisePhase.PAUSED,
            ExercisePhase.FINISHED,
            -> 0L
        }
        // Rounds up, so 1001 ms shows as 2 s and exactly 1000 ms as 1 s.
        val remainingSeconds = ((remainingMs + 999L) / 1_000L).toInt()
        val visible = valid && phase == ExercisePhase.ACTIVE
        val correction = visible && measurement?.needsCorrection == true
        val joints = if (visible) measurement?.angles.orEmpty() else emptyList()
        val holdTarget = if (exercise.id == "bridge") 5_000L else 10_000L
        val hold = when {
            !visible -> null
            measurement?.holdRemainingSeconds != null -> measurement.holdRemainingSeconds
            measurement?.signal == ExerciseSignal.HOLD ->
                ((holdTarget - holdMs).coerceAtLeast(0L) + 999L).let { (it / 1_000L).toInt() }
            else -> null
        }
        val issueCue = measurement
            ?.takeIf { valid && it.needsCorrection && !it.guidedView }
            ?.feedback
        // True during the first 12 s of active time in the current set.
        val nearSetStart = phase == ExercisePhase.ACTIVE &&
            setStartRemainingMs - activeRemainingMs < 12_000L
        val periodicCue = cycleCue.takeIf {
            phase == ExercisePhase.ACTIVE &&
                valid &&
                measurement?.needsCorrection != true &&
                activeRemainingMs > cueUntilRemainingMs
        }
        state = ExerciseSessionState(
            phase = phase,
            remainingSeconds = remainingSeconds,
            reps = repetitions,
            feedback = cue,
            valid = visible,
            needsCorrection = correction,
            angles = joints,
            holdRemainingSeconds = hold,
            ending = ending,
            nextCycleCue = periodicCue,
            introduceMovement = nearSetStart,
            plannedGuidance = planned,
            observedCorrection = issueCue,
        )
        return state
    }
}
