/*
 * Consent state as read back: document hashes, choices, revision and publication flags.
 */
package com.ixtario.app.access

data class MotionConsentState(
    val version: String,
    val documents: Map<String, String>,
    val published: Boolean,
    val revision: Int,
    val choices: Map<String, Boolean>,
    val satisfied: Boolean,
    val matchesBundled: Boolean,
)
