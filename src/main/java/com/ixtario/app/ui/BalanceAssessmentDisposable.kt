/*
 * Acts as the cleanup result of a Compose DisposableEffect for a balance assessment. On dispose,
 * an assessment still counting down or recording is passed to interrupt with all the shared state
 * it holds, and the owner's lifecycle observer is then removed.
 */
package com.ixtario.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.ixtario.app.onboarding.BackgroundSnapshot
import com.ixtario.app.onboarding.BalanceAssessmentResult
import com.ixtario.app.vision.BalanceCaptureSession

internal class BalanceAssessmentDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val phase: MutableState<BalancePhase>,
    private val message: MutableState<String>,
    private val session: MutableState<BalanceCaptureSession?>,
    private val analyzer: MutableState<TwoFrameHealthPostureAnalyzer?>,
    private val latestInterrupted: State<(() -> Unit)?>,
    private val status: MutableState<PostureStatus?>,
    private val remaining: MutableIntState,
    private val result: MutableState<BalanceAssessmentResult?>,
    private val saved: MutableState<BackgroundSnapshot?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Only these two in-progress phases are interrupted; any other phase leaves the state
        // untouched.
        if (phase.value == BalancePhase.RECORDING || phase.value == BalancePhase.COUNTDOWN) {
            interrupt(
                phase = phase,
                message = message,
                session = session,
                analyzer = analyzer,
                latestInterrupted = latestInterrupted,
                status = status,
                remaining = remaining,
                result = result,
                saved = saved,
            )
        }
        // This runs on every dispose, whatever the phase, so the observer never stays attached
        // after the effect ends.
        owner.lifecycle.removeObserver(observer)
    }
}
