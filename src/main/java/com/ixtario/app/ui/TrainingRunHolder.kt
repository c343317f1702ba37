package com.ixtario.app.ui

import android.os.SystemClock
import androidx.lifecycle.ViewModel

class TrainingRunHolder : ViewModel() {
    var run: ExerciseTrainingRun? = null

    private var key: String? = null

    fun bind(sessionKey: String) {
        // A new session key interrupts and drops the old run. The same key keeps it.
        if (key != sessionKey) {
            run?.interrupt(SystemClock.elapsedRealtime())
            run = null
            key = sessionKey
        }
    }

    /**
     * Interrupts and drops the current run while keeping the session key, so the same session
     * starts a new run next time. The reason only names why the run was given up.
     */
    fun discard(reason: String) {
        run?.interrupt(SystemClock.elapsedRealtime())
        run = null
    }

    override fun onCleared() {
        run?.interrupt(SystemClock.elapsedRealtime())
        run = null
    }
}
