package com.ixtario.app.onboarding

/**
 * This is a summary of one account's background, with its version held as text.
 */
data class BackgroundSummary(val userId: String, val version: String, val usable: Boolean)
