/*
 * Saves one training result through a caller-supplied callback and tracks progress in state; calls
 * made while saving or after success do nothing, and FAILED allows a retry.
 */
package com.ixtario.app.ui

import java.util.concurrent.CancellationException

class TrainingResultSubmission(
    val result: TrainingCompletion
) {
    var state: TrainingSaveState = TrainingSaveState.IDLE
        private set

    suspend fun save(callback: suspend (TrainingCompletion) -> Unit) {
        if (state == TrainingSaveState.SAVING || state == TrainingSaveState.SAVED) return
        state = TrainingSaveState.SAVING
        try {
            callback(result)
            state = TrainingSaveState.SAVED
        } catch (exception: CancellationException) {
            // Cancellation returns to IDLE and rethrows, unlike other failures, which end in
            // FAILED.
            state = TrainingSaveState.IDLE
            throw exception
        } catch (_: Exception) {
            state = TrainingSaveState.FAILED
        }
    }
}
