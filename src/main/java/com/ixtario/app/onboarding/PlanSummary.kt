/*
 * A plan counts only when its userId matches, it is current, and its backgroundVersion matches the
 * background.
 */
package com.ixtario.app.onboarding

data class PlanSummary(
    val userId: String,
    val backgroundVersion: String,
    val status: PlanStatus,
    val current: Boolean,
)
