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

    override fun onCleared() {
        run?.interrupt(SystemClock.elapsedRealtime())
        run = null
    }
}
