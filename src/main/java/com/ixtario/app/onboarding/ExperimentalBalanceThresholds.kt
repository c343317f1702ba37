/*
 * Fixed limits for judging balance recordings; the suffixes give units, milliseconds for time and
 * degrees for angles.
 */
package com.ixtario.app.onboarding

object ExperimentalBalanceThresholds {
    const val VERSION = "w2-experimental-image-conditions-v1"
    const val MIN_DURATION_MS = 30_000L
    const val MAX_GAP_MS = 1_000L
    const val MIN_COVERAGE = 0.8
    const val MAX_STANDARD_DEVIATION_DEGREES = 2.0
    const val MAX_RANGE_DEGREES = 8.0
    const val MAX_ABS_MEAN_DEGREES = 5.0
}
