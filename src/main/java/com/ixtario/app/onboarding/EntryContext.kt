/*
 * Every field has a default, so EntryContext() routes to SIGN_IN in entryDestination.
 */
package com.ixtario.app.onboarding

data class EntryContext(
    val userId: String? = null,
    val accessGranted: Boolean = false,
    val background: BackgroundSummary? = null,
    val plan: PlanSummary? = null,
)
