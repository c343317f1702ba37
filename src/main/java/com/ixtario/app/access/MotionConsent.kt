/*
 * Hashes the three consent documents, builds the next consent write from the current state, and
 * denies lab access while consent is unsatisfied.
 */
package com.ixtario.app.access

import java.security.MessageDigest
import java.util.UUID

val consentKeys = setOf("terms", "privacy", "sensitive")

internal fun consentDocumentHashes(texts: Map<String, String>): Map<String, String> {
    require(texts.keys == consentKeys)
    return texts.mapValues { (_, text) ->
        MessageDigest.getInstance("SHA-256")
            .digest(text.replace("\r\n", "\n").toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}

internal fun consentWrite(
    state: MotionConsentState,
    choices: Map<String, Boolean>,
): MotionConsentWrite {
    // The revision cap keeps revision + 1 within Int.
    require(choices.keys == consentKeys && state.revision in 0..999_999_998)
    // Any accepted choice needs published documents that match the bundled ones, while all-false
    // choices always pass.
    if (choices.values.any { it } && (!state.published || !state.matchesBundled)) {
        throw AccessLabException("legal_update_required", retryable = false)
    }
    return MotionConsentWrite(
        UUID.randomUUID().toString(),
        state.revision + 1,
        state.version,
        state.documents.toMap(),
        choices.toMap(),
    )
}

internal fun consentGatedAccess(access: LabAccess, satisfied: Boolean): LabAccess =
    if (access.allowed && !satisfied) access.copy(
        allowed = false,
        reason = "consent_required",
    ) else access
