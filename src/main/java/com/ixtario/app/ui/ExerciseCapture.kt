/*
 * Contract for a capture source: start, request live mode, close; the hand-tracking toggle does
 * nothing by default.
 */
package com.ixtario.app.ui

interface ExerciseCapture : AutoCloseable {
    fun start()
    fun setHandTracking(enabled: Boolean) {}
    fun setLiveRequested(live: Boolean)
}
