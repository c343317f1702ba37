/*
 * Registers a patient account from a lab code as a resumable chain of remote steps, and validates
 * legacy code rows. submit checks the request, then loads or creates a checkpoint keyed by digests
 * of the username and code. It walks that checkpoint through PROFILE_PENDING, CONSENT_PENDING,
 * ACTIVATION_PENDING and ACCESS_PENDING, saving it through persist before moving on, so a repeated
 * submit skips finished steps. A HALTED checkpoint ends retries with its recorded failure, and the
 * checkpoint is cleared only after access is fetched. preview falls back to a saved checkpoint
 * when the port reports the code as used.
 */
package com.ixtario.app.access

import java.security.MessageDigest
import java.time.Instant

internal class NativeRegistration(
    private val port: NativeRegistrationPort,
    private val store: RegistrationCheckpointStore,
) {
    /**
     * When the port says code_used, a checkpoint saved under this code's digest still yields its
     * code details; with no such checkpoint the original error propagates.
     */
    fun preview(code: String): LabCodePreview {
        val value = normalizedRegistrationCode(code)
        try {
            return port.preview(value)
        } catch (exception: AccessLabException) {
            if (exception.code != "code_used") throw exception
            val checkpoint = store.findByCode(recoveryDigest(value)) ?: throw exception
            return LabCodePreview("patient", checkpoint.releaseMode, checkpoint.durationDays, checkpoint.codeId)
        }
    }

    /**
     * Calls on one instance run one at a time, so two submits cannot advance the same checkpoint
     * at once.
     */
    @Synchronized
    fun submit(attempt: CodeRegistrationAttempt): LabRegistration {
        val username = attempt.username.trim()
        val code = normalizedRegistrationCode(attempt.code)
        val consent = attempt.consent ?: throw AccessLabException("invalid_request", retryable = false)
        // Username must be 3 to 32 lowercase letters, digits or underscores, and the password 6 to
        // 72 characters; terms and privacy must be accepted, while sensitive consent is optional.
        if (!Regex("^[a-z0-9_]{3,32}$").matches(username) ||
            attempt.password.length !in 6..72 ||
            attempt.displayName.isBlank() ||
            attempt.displayName.length > 80 ||
            attempt.profile == null ||
            attempt.securityCode == null ||
            securityCodeError(
                attempt.securityCode,
                username,
                attempt.password,
            ) != null ||
            !consent.termsAccepted ||
            !consent.privacyAccepted
        ) {
            throw AccessLabException("invalid_request", retryable = false)
        }
        // Lookup uses digests of the trimmed username and the normalized code, the same values
        // stored as usernameHash and codeHash.
        var checkpoint = store.load(recoveryDigest(username), recoveryDigest(code))
        val resumed = checkpoint != null
        // A halted run rethrows its saved failure on every later submit, falling back to
        // registration_manual_review.
        if (checkpoint?.stage == RegistrationStage.HALTED) {
            throw AccessLabException(checkpoint.failure ?: "registration_manual_review", retryable = false)
        }
        // The legal check runs on every submit, resumed or not, before any identity work.
        port.checkLegal(consent)
        if (checkpoint == null) {
            // Only a first run previews; the saved codeId, releaseMode and durationDays are reused
            // on resume.
            val preview = port.preview(code)
            if (preview.role != "patient" || preview.codeId == null) {
                throw AccessLabException("code_unavailable", retryable = false)
            }
            checkpoint = persist(
                    RegistrationCheckpoint(
                            usernameHash = recoveryDigest(username),
                            codeHash = recoveryDigest(code),
                            codeId = preview.codeId,
                            releaseMode = preview.releaseMode,
                            durationDays = preview.durationDays,
                    ),
            )
        }
        // A fresh checkpoint creates the identity directly, and one with a recorded owner only
        // signs in.
        val credentialed = if (checkpoint.ownerId == null && !resumed) {
            port.createIdentity(attempt)
        } else if (checkpoint.ownerId == null) {
            // A resumed checkpoint without an owner may follow an identity that was created but not
            // saved: sign in first, and create it only when the server does not know these
            // credentials.
            try {
                port.authenticate(username, attempt.password)
            } catch (exception: AccessLabException) {
                if (exception.code != "invalid_credentials") throw exception
                port.createIdentity(attempt)
            }
        } else {
            port.authenticate(username, attempt.password)
        }
        // The signed-in user must be the owner recorded earlier.
        if (checkpoint.ownerId != null && checkpoint.ownerId != credentialed.userId) {
            throw AccessLabException("registration_identity_conflict", retryable = false)
        }
        // The owner is stored once, together with the move to PROFILE_PENDING.
        if (checkpoint.ownerId == null) {
            checkpoint =
                    persist(
                            checkpoint.copy(
                                    ownerId = credentialed.userId,
                                    stage = RegistrationStage.PROFILE_PENDING,
                            ),
                    )
        }
        // ensureProfile runs on every submit, and its session must belong to the recorded owner
        // with role patient.
        val session = port.ensureProfile(credentialed, attempt)
        if (session.userId != checkpoint.ownerId || session.role != "patient") {
            throw AccessLabException("registration_identity_conflict", retryable = false)
        }
        // Only PROFILE_PENDING advances here; later stages keep theirs, so finished consent and
        // activation are skipped.
        if (checkpoint.stage == RegistrationStage.PROFILE_PENDING) {
            checkpoint =
                    persist(checkpoint.copy(stage = RegistrationStage.CONSENT_PENDING))
        }
        port.registerDevice(session)
        if (checkpoint.stage == RegistrationStage.CONSENT_PENDING) {
            // These keys equal consentKeys, which consentWrite requires.
            val target = mapOf(
                    "terms" to consent.termsAccepted,
                    "privacy" to consent.privacyAccepted,
                    "sensitive" to consent.sensitiveAccepted,
            )
            // The write, including its random request id and revision, is built once and saved
            // before sending, so a retry resends the same request.
            if (checkpoint.consentWrite == null) {
                checkpoint =
                        persist(
                                checkpoint.copy(
                                        consentWrite = consentWrite(port.readConsent(session), target),
                                ),
                        )
            }
            val write = checkpoint.consentWrite
                    ?: error("Required value was null.")
            // If this attempt's choices or version differ from the saved write, nothing is sent;
            // the step passes only if the server already holds published, bundled-matching consent
            // at a nonzero revision with this attempt's version and choices.
            if (write.choices != target || write.version != consent.documentVersion) {
                val current = port.readConsent(session)
                if (!current.published ||
                    !current.matchesBundled ||
                    current.revision == 0 ||
                    current.version != consent.documentVersion ||
                    current.choices != target
                ) {
                    throw AccessLabException("registration_consent_conflict", retryable = false)
                }
            } else {
                try {
                    port.saveConsent(session, write)
                } catch (exception: AccessLabException) {
                    // A consent_conflict counts as success when the server already holds exactly
                    // this write's version, documents and choices.
                    if (exception.code != "consent_conflict") throw exception
                    val current = port.readConsent(session)
                    if (!current.published ||
                        !current.matchesBundled ||
                        current.version != write.version ||
                        current.documents != write.documents ||
                        current.choices != write.choices
                    ) {
                        throw AccessLabException("registration_consent_conflict", retryable = false)
                    }
                }
            }
            checkpoint =
                    persist(checkpoint.copy(stage = RegistrationStage.ACTIVATION_PENDING))
        }
        if (checkpoint.stage == RegistrationStage.ACTIVATION_PENDING) {
            // The counter is saved before each activate call, so calls that fail still count:
            // attempts 0, 1 and 2 each call activate, and a submit that finds 3 stops here without
            // halting.
            if (checkpoint.activationAttempts >= 3) {
                throw AccessLabException("registration_manual_review", retryable = false)
            }
            checkpoint =
                    persist(
                            checkpoint.copy(
                                    activationAttempts = checkpoint.activationAttempts + 1,
                            ),
                    )
            try {
                port.activate(session, checkpoint.codeId)
            } catch (exception: AccessLabException) {
                // A missing profile sends the run back to PROFILE_PENDING without resetting
                // attempts; the error still propagates, and the next submit reruns the profile and
                // consent steps.
                if (exception.code == "registration_profile_missing") {
                    checkpoint =
                            persist(
                                    checkpoint.copy(
                                            stage = RegistrationStage.PROFILE_PENDING,
                                    ),
                            )
                } else if (!exception.retryable) {
                    // Only these two codes are kept as they are; every other non-retryable code
                    // halts as registration_manual_review.
                    val failure = when (exception.code) {
                        "registration_authority_denied",
                        "activation_receipt_conflict",
                        -> exception.code
                        else -> "registration_manual_review"
                    }
                    checkpoint = persist(
                            checkpoint.copy(
                                    stage = RegistrationStage.HALTED,
                                    failure = failure,
                            ),
                    )
                    throw AccessLabException(
                            failure,
                            status = exception.status,
                            retryable = false,
                    )
                }
                // Retryable errors leave the stage unchanged, so the next submit tries activation
                // again.
                throw exception
            }
            checkpoint =
                    persist(checkpoint.copy(stage = RegistrationStage.ACCESS_PENDING))
        }
        if (checkpoint.stage != RegistrationStage.ACCESS_PENDING) {
            throw AccessLabException("registration_incomplete", retryable = false)
        }
        // Access is fetched before clearing, so a failure here keeps the checkpoint at
        // ACCESS_PENDING for the next submit.
        val result = LabRegistration(session, port.access(session))
        store.clear(checkpoint)
        return result
    }

    private fun persist(
        checkpoint: RegistrationCheckpoint,
    ): RegistrationCheckpoint {
        // Each stage change is stored before the next remote call uses it.
        store.save(checkpoint)
        return checkpoint
    }
}

/**
 * SHA-256 of the UTF-8 bytes as 64 lowercase hex characters.
 */
fun recoveryDigest(value: String): String = MessageDigest.getInstance("SHA-256")
    .digest(value.toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it.toInt() and 255) }

/**
 * A used row reports code_used before the status and type-shape checks. Expiry reads
 * code_expires_at, falling back to expires_at only when that is null, and an expiry equal to now
 * counts as expired.
 */
fun legacyCodePreview(row: Map<String, Any?>, now: Instant): LabCodePreview {
    val exact = setOf("id", "code_type", "status", "used_by", "patient_used", "code_expires_at", "expires_at", "motion_duration_days", "release_mode")
    if (!row.keys.containsAll(exact) || row["code_type"] != "patient") legacyCodePreviewInvalid()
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
        if (!expiry.isAfter(now)) throw AccessLabException("code_expired")
    }
    val mode = row["release_mode"] as? String ?: legacyCodePreviewInvalid()
    if (mode !in setOf("full", "staged")) legacyCodePreviewInvalid()
    val duration = motionCodeDuration(row["motion_duration_days"]) ?: legacyCodePreviewInvalid()
    return LabCodePreview("patient", mode, duration, id)
}

/**
 * Returns Nothing, so it can end elvis and try expressions.
 */
private fun legacyCodePreviewInvalid(): Nothing = throw AccessLabException("code_unavailable")
