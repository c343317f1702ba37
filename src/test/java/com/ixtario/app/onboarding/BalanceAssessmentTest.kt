/*
 * Checks how evaluateBalance judges a seated recording. A sway of 0.5° passes and a sway of 10°
 * fails. A constant lean of 8° also fails. A 20 s run counts as incomplete. An 8 s gap in tracking
 * or a repeated timestamp makes the result invalid. Each case feeds trunk landmarks into a
 * BalanceCaptureSession every 100 ms, and finish closes the session before evaluation.
 */
package com.ixtario.app.onboarding

import com.ixtario.app.vision.BalanceCaptureSession
import com.ixtario.app.ui.trunk
import com.ixtario.app.vision.PosePoint
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Test

class BalanceAssessmentTest {
    /** Records a frame every 100 ms from 0 to [endMs] after a start at 5000, then evaluates. */
    private fun assess(endMs: Long = 30_000, frame: (Long) -> List<PosePoint>): BalanceAssessmentResult {
        val session = BalanceCaptureSession(BalancePosture.SITTING, 5_000)
        for (t in 0..endMs step 100) session.observe(5_000 + t, frame(t))
        return evaluateBalance(session.finish(5_000 + endMs))
    }

    @Test
    fun `steady frames pass and swaying frames fail over the 30 s assessment`() {
        // Amplitude 0.5°, period 3 s: small sway counts as steady.
        val steady = assess { t -> trunk(0.5 * sin(2 * PI * t / 3_000)) }
        assertEquals(BalanceAssessmentPhase.COMPLETED to BalanceResult.PASS, steady.phase to steady.outcome)
        // Same shape with amplitude 10° and period 4 s. It ends COMPLETED but fails, so a finished
        // run can still fail.
        val swaying = assess { t -> trunk(10 * sin(2 * PI * t / 4_000)) }
        assertEquals(BalanceAssessmentPhase.COMPLETED to BalanceResult.FAIL, swaying.phase to swaying.outcome)
    }

    @Test
    fun `a steady lean, a short run, a person out of view and a repeated timestamp are not passes`() {
        // There is no motion at all, yet a constant 8° lean fails, so the verdict looks at lean as
        // well as sway.
        val leaning = assess { trunk(8.0) }
        assertEquals(BalanceResult.FAIL, leaning.outcome)
        val short = assess(endMs = 20_000) { trunk(0.0) }
        assertEquals(BalanceAssessmentPhase.INCOMPLETE to BalanceResult.NOT_ASSESSED, short.phase to short.outcome)
        // Frames at 10000 through 18000 ms carry no landmarks: 81 frames, about 8 s with the
        // person out of view.
        val hidden = assess { t -> if (t in 10_000..18_000) emptyList() else trunk(0.0) }
        assertEquals(BalanceAssessmentPhase.INVALID to BalanceResult.INVALID, hidden.phase to hidden.outcome)
        val session = BalanceCaptureSession(BalancePosture.SITTING, 0)
        // At t = 15000 the session gets 14900 again, the time of the previous frame, so two frames
        // share a timestamp.
        for (t in 0..30_000L step 100) session.observe(if (t == 15_000L) 14_900 else t, trunk(0.0))
        val repeated = evaluateBalance(session.finish(30_000))
        assertEquals(BalanceAssessmentPhase.INVALID to BalanceResult.INVALID, repeated.phase to repeated.outcome)
    }
}
