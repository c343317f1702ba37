/*
 * Checks registration codes and the preview row returned for a code against the
 * registration-short-chain/1 contract, then builds a LabCodePreview. A row with the wrong shape
 * fails with shared_contract_unavailable, while a known refusal reason is rethrown as its own
 * error code.
 */
package com.ixtario.app.access

import java.time.Instant
import java.util.Locale

const val REGISTRATION_CONTRACT = "registration-short-chain/1"

fun normalizedRegistrationCode(value: String): String {
    // For example, " ab12 " becomes "AB12". An empty result, more than 128 characters, or any
    // inner whitespace or control character throws code_invalid.
    val normalized = value.trim().uppercase(Locale.ROOT)
    if (normalized.isEmpty() || normalized.length > 128 ||
        normalized.any { it.isWhitespace() || it.isISOControl() }
    ) throw AccessLabException("code_invalid")
    return normalized
}

fun nativeCodePreview(row: Map<String, Any?>, now: Instant): LabCodePreview {
    if (row["contract_version"] != REGISTRATION_CONTRACT || row["valid"] !is Boolean) nativeCodePreviewInvalid()
    if (row["valid"] == false) {
        val reason = row["reason"] as? String ?: nativeCodePreviewInvalid()
        // An unknown refusal reason counts as a contract break, not as a refusal.
        if (reason !in setOf("code_invalid", "code_not_found", "code_used", "code_expired", "code_revoked", "family_code_unbound")) nativeCodePreviewInvalid()
        throw AccessLabException(reason)
    }
    val keys = setOf("reason", "code_id", "code_type", "code_expires_at", "bound_therapist_id", "aphasia_duration_days", "psci_duration_days", "motion_duration_days", "release_mode", "initial_release_days", "family_link_available")
    // Extra keys are allowed, but every listed key must be present, even when its value is null.
    if (!row.keys.containsAll(keys) || row["reason"] != "ok") nativeCodePreviewInvalid()
    if (!nativeCodePreviewUuid(row["code_id"]) || row["bound_therapist_id"] != null && !nativeCodePreviewUuid(row["bound_therapist_id"])) nativeCodePreviewInvalid()
    // A null expiry skips the check. An expiry equal to now already counts as expired.
    row["code_expires_at"]?.let { value ->
        val expiry = try { Instant.parse(value as? String ?: nativeCodePreviewInvalid()) } catch (_: Exception) { nativeCodePreviewInvalid() }
        if (!expiry.isAfter(now)) throw AccessLabException("code_expired")
    }
    val type = row["code_type"] as? String ?: nativeCodePreviewInvalid()
    val mode = row["release_mode"] as? String ?: nativeCodePreviewInvalid()
    if (type !in setOf("patient", "therapist", "admin", "family") || mode !in setOf("full", "staged") || row["family_link_available"] !is Boolean) nativeCodePreviewInvalid()
    listOf("aphasia_duration_days", "psci_duration_days", "motion_duration_days").forEach { if (motionCodeDuration(row[it]) == null) nativeCodePreviewInvalid() }
    // Full mode needs initial_release_days to be null. Staged mode needs a positive value, and an
    // unreadable value becomes 0, so it fails.
    if (mode == "full" && row["initial_release_days"] != null || mode == "staged" && (motionCodeDuration(row["initial_release_days"]) ?: 0) <= 0) nativeCodePreviewInvalid()
    // This cannot be null, because the loop above already rejected null durations.
    val duration = motionCodeDuration(row["motion_duration_days"])!!
    return LabCodePreview(type, mode, duration, row["code_id"] as String)
}

/**
 * Only the hyphenated 8-4-4-4-12 hex form passes, and the all-zero UUID is rejected.
 */
private fun nativeCodePreviewUuid(value: Any?) =
    value is String && Regex("^[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$").matches(value) &&
        value != "00000000-0000-0000-0000-000000000000"

private fun nativeCodePreviewInvalid(): Nothing = throw AccessLabException("shared_contract_unavailable")
