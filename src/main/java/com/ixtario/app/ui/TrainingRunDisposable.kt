/*
 * Tears down a training screen when its Compose effect is disposed. It marks the screen disposed
 * and revokes consent. Unless the activity is being recreated, it interrupts the run and drops it
 * from the holder. It then releases capture resources and unregisters the lifecycle observer.
 */
package com.ixtario.app.ui

import android.app.Activity
import android.os.SystemClock
import android.os.Vibrator

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.ixtario.app.vision.CaptureFrame

class TrainingRunDisposable(
    private val consent: TrainingConsent,
    private val activity: Activity?,
    private val retainedRun: TrainingRunHolder?,
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val disposed: MutableState<Boolean>,
    private val runState: MutableState<ExerciseTrainingRun?>,
    private val vibrator: Vibrator?,
    private val captureRequested: MutableState<Boolean>,
    private val camera: MutableState<ExerciseCapture?>,
    private val frame: MutableState<CaptureFrame?>,
    private val voice: MutableState<TrainingVoice?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Set before the rest of teardown so other holders of this state already see the screen as
        // gone.
        disposed.value = true
        consent.revoke()
        // On a configuration change the run is kept for the recreated screen.
        val changing = activity?.isChangingConfigurations ?: false
        if (!changing) {
            val currentRun = runState.value
            if (currentRun != null) {
                // The interrupt time comes from elapsedRealtime, a monotonic clock that keeps
                // counting during device sleep.
                currentRun.interrupt(SystemClock.elapsedRealtime())
            }
            val holder = retainedRun
            val interruptedRun = runState.value
            // The identity check clears the holder only if it still holds the run just
            // interrupted, leaving any different run in place.
            if (holder != null && holder.run === interruptedRun) {
                holder.run = null
            }
        }
        releaseCapture(vibrator, captureRequested, camera, frame, voice)
        owner.lifecycle.removeObserver(observer)
    }
}
