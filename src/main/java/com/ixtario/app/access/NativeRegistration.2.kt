package com.ixtario.app.access

import java.security.MessageDigest
import java.time.Instant

/**
 * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 chars. Masking with 255 stops negative bytes
 * printing as ffffff-prefixed values.
 */
fun recoveryDigest(value: String): String = MessageDigest.getInstance("SHA-256")
    .digest(value.toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it.toInt() and 255) }

/**
 * Accepts only patient codes. Any malformed row throws code_unavailable.
 */
fun legacyCodePreview(row: Map<String, Any?>, now: Instant): LabCodePreview {
    val exact = setOf("id", "code_type", "status", "used_by", "patient_used", "code_expires_at", "expires_at", "motion_duration_days", "release_mode")
    if (!row.keys.containsAll(exact) || row["code_type"] != "patient") legacyCodePreviewInvalid()
    // Runs before the status check, so a used code reports code_used rather than code_unavailable.
    if (row["status"] == "used" || row["used_by"] != null || row["patient_used"] == true)
        throw AccessLabException("code_used")
    if (row["status"] != "active" || row["patient_used"] != null && row["patient_used"] !is Boolean)
        legacyCodePreviewInvalid()
    val id = row["id"] as? String ?: legacyCodePreviewInvalid()
    if (!Regex("^[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$").matches(id) ||
        id == "00000000-0000-0000-0000-000000000000"
    ) legacyCodePreviewInvalid()
    (row["code_expires_at"] ?: row["expires_at"])?.let { value ->
        val expiry = try {
            Instant.parse(value as? String ?: legacyCodePreviewInvalid())
        } catch (_: Exception) { legacyCodePreviewInvalid() }
        // code_expires_at takes precedence over expires_at. An expiry equal to now is already
        // expired.
        if (!expiry.isAfter(now)) throw AccessLabException("code_expired")
    }
    val mode = row["release_mode"] as? String ?: legacyCodePreviewInvalid()
    if (mode !in setOf("full", "staged")) legacyCodePreviewInvalid()
    val duration = motionCodeDuration(row["motion_duration_days"]) ?: legacyCodePreviewInvalid()
    return LabCodePreview("patient", mode, duration, id)
}

private fun legacyCodePreviewInvalid(): Nothing = throw AccessLabException("code_unavailable")
