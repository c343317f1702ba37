/*
 * Steps of a result save: IDLE, SAVING, then SAVED or FAILED.
 */
package com.ixtario.app.ui

enum class TrainingSaveState {
    IDLE,
    SAVING,
    SAVED,
    FAILED
}
