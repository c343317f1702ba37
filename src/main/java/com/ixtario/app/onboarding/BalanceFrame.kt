/*
 * Holds one timed sample whose projection angle may be missing.
 */
package com.ixtario.app.onboarding

import androidx.compose.runtime.Immutable

@Immutable
data class BalanceFrame(
    val elapsedMs: Long,
    val projectionDegrees: Double?,
)
