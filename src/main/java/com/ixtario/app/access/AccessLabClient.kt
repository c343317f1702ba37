/*
 * Talks to an access service in one of two modes: when a native center client is supplied, most
 * calls go to it and to the consent client, and otherwise they go as JSON requests to a loopback
 * API. Every loopback call passes through request, which checks the content type, size,
 * api_version and status, then returns the data object or throws AccessLabException. parseSession
 * and parseAccess then check each field they use and throw invalid_response on any mismatch. Phone
 * registration works only in loopback mode with its flag set, while native code registration runs
 * through a lazily built NativeRegistration. The injected now and connect supply the clock and
 * every HTTP connection.
 */
package com.ixtario.app.access

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

import org.json.JSONObject

/**
 * A non-null nativeCenter switches the mode. consents and registrationStore are checked with
 * checkNotNull only on the paths that use them, so leaving them out fails with
 * IllegalStateException at first use, not at construction.
 */
class AccessLabClient(
    val phoneRegistrationEnabled: Boolean = false,
    private val now: () -> Instant = { Instant.now() },
    private val connect: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
    private val nativeCenter: NativeCenterClient? = null,
    private val consents: MotionConsentClient? = null,
    private val registrationStore: RegistrationCheckpointStore? = null,
) {
    // request appends each path directly to this string, so every path passed in must start with a
    // slash.
    private val base = "http://127.0.0.1:55440/api/access/v1"

    // Code registration through the native center; only used when a native center client is configured.
    private val registrationFlow: NativeRegistration by lazy {
        // These checks run on the first read of registrationFlow, which is the first validateCode
        // or registerCode in native mode. If they throw, lazy stores no value and runs the
        // initializer again on the next read.
        val center = checkNotNull(nativeCenter)
        val legal = checkNotNull(consents)
        // Each method forwards one call to the native center or consent client, so
        // NativeRegistration reaches those clients only through this port.
        val port = object : NativeRegistrationPort {
            override fun checkLegal(consent: SharedRegistrationConsent) {
                legal.checkRegistrationReady(consent)
            }

            override fun preview(code: String): LabCodePreview = center.legacyPreview(code)

            override fun createIdentity(attempt: CodeRegistrationAttempt): LabSession =
                center.createRegistrationIdentity(attempt)

            override fun authenticate(username: String, password: String): LabSession =
                center.authenticateRegistration(username, password)

            override fun ensureProfile(session: LabSession, attempt: CodeRegistrationAttempt): LabSession =
                center.ensureRegistrationProfile(session, attempt)

            override fun registerDevice(session: LabSession) {
                center.registerDevice(session)
            }

            override fun readConsent(session: LabSession): MotionConsentState = legal.read(session)

            override fun saveConsent(session: LabSession, write: MotionConsentWrite): MotionConsentState =
                legal.save(session, write)

            override fun activate(session: LabSession, codeId: String) {
                center.activateRegistration(session, codeId)
            }

            // This calls back into this client's own access, so registration gets the same consent
            // gating as every other caller.
            override fun access(session: LabSession): LabAccess = this@AccessLabClient.access(session)
        }
        NativeRegistration(port, checkNotNull(registrationStore))
    }

    val usesCloudConsent: Boolean get() = nativeCenter != null
    // readConsent and saveConsent throw IllegalStateException when no consent client was supplied.
    fun readConsent(session: LabSession) = checkNotNull(consents).read(session)
    fun saveConsent(session: LabSession, write: MotionConsentWrite) = checkNotNull(consents).save(session, write)

    // Native mode always answers false without a request. In loopback mode all three health fields
    // must match, and production_ready must be the JSON boolean false: a missing field or the
    // string "false" gives false.
    fun isIsolatedLab(): Boolean {
        if (nativeCenter != null) return false
        val health = request("GET", "/health")
        return health.optString("environment") == "isolated-test"
            && health.optString("sms_mode") == "mock"
            && health.opt("production_ready") == false
    }

    // The loopback path trims the username but sends the password unchanged. It rejects a login
    // whose registration_state is not complete, even when a session is present.
    fun passwordLogin(username: String, password: String): LabSession {
        if (nativeCenter != null) return nativeCenter.passwordLogin(username, password)
        val payload = request(
            "POST",
            "/sessions/password",
            body = JSONObject().put("username", username.trim()).put("password", password).put("source_app", "motion"),
        )
        if (payload.optString("registration_state") != "complete") {
            throw AccessLabException("registration_incomplete")
        }
        return parseSession(payload.optJSONObject("session"))
    }

    fun requestPhoneChallenge(phone: String): LabChallenge {
        requirePhoneRegistration()
        val payload = request(
            "POST",
            "/phone/challenges",
            body = JSONObject().put("phone", phone).put("purpose", "register").put("source_app", "motion"),
        )
        val id = payload.optString("challenge_id")
        // A missing or malformed expires_at is reported as invalid_response, not as a parse
        // exception.
        val expiresAt = try {
            Instant.parse(payload.optString("expires_at"))
        } catch (_: Exception) {
            throw AccessLabException("invalid_response")
        }
        // The default of -1 covers a missing or non-integer field and is rejected by the check
        // below.
        val retryAfter = payload.optInt("retry_after_seconds", -1)
        // The challenge is accepted only when the server reports sms_mode "mock".
        if (
            id.isBlank() ||
            retryAfter < 0 ||
            payload.optString("sms_mode") != "mock"
        ) {
            throw AccessLabException("invalid_response")
        }
        return LabChallenge(id, expiresAt, retryAfter)
    }

    fun verifyPhone(challengeId: String, code: String): PhoneVerification {
        requirePhoneRegistration()
        val payload = request(
            "POST",
            "/phone/challenges/verify",
            body = JSONObject().put("challenge_id", challengeId).put("code", code).put("purpose", "register"),
        )
        // Both states still carry a session. The complete flag tells the caller whether
        // completePhone is still needed.
        val state = payload.optString("registration_state")
        if (state != "complete" && state != "incomplete") {
            throw AccessLabException("invalid_response")
        }
        return PhoneVerification(parseSession(payload.optJSONObject("session")), state == "complete")
    }

    fun completePhone(verification: PhoneVerification, username: String, displayName: String): LabRegistration {
        requirePhoneRegistration()
        // require throws IllegalArgumentException for an already complete verification. The user
        // id in the response must equal the verification's user id, and the access payload is
        // parsed against that same id.
        require(!verification.complete)
        val payload = request(
            "POST",
            "/registrations/phone/complete",
            body = registrationFields(username, displayName),
            sessionToken = verification.session.accessToken,
        )
        if (
            payload.optString("registration_state") != "complete" ||
            payload.optJSONObject("user")?.optString("id") != verification.session.userId
        ) {
            throw AccessLabException("invalid_response")
        }
        return LabRegistration(
            verification.session,
            parseAccess(payload.optJSONObject("access"), verification.session.userId),
        )
    }

    private fun requirePhoneRegistration() {
        // This rejects the call when the flag is off or a native center is set, with status 403
        // and no retry.
        if (!phoneRegistrationEnabled || nativeCenter != null) throw AccessLabException("phone_registration_disabled", status = 403, retryable = false)
    }

    fun validateCode(code: String): LabCodePreview {
        if (nativeCenter != null) return registrationFlow.preview(code)
        val payload = request(
            "POST",
            "/registration-codes/validate",
            body = JSONObject().put("code", code).put("source_app", "motion"),
        )
        val role = payload.optString("role")
        val releaseMode = payload.optString("release_mode")
        // The duration is checked before valid, app_id, role and release_mode. A bad duration is
        // reported as invalid_response whatever those fields hold.
        val durationDays = motionCodeDuration(payload.opt("duration_days"))
            ?: throw AccessLabException("invalid_response")
        if (
            payload.opt("valid") != true ||
            payload.optString("app_id") != "motion" ||
            role !in setOf("patient", "therapist", "admin") ||
            releaseMode !in setOf("full", "staged")
        ) {
            throw AccessLabException("invalid_response")
        }
        return LabCodePreview(role, releaseMode, durationDays)
    }

    fun registerCode(attempt: CodeRegistrationAttempt): LabRegistration {
        if (nativeCenter != null) return registrationFlow.submit(attempt)
        // The loopback path has no shared registration. With a security code, a non-null
        // securityCodeError gives invalid_security_code and a null one gives
        // shared_registration_unavailable, so the call throws in both cases.
        if (attempt.securityCode != null) {
            securityCodeError(attempt.securityCode, attempt.username, attempt.password)?.let {
                throw AccessLabException("invalid_security_code", retryable = false)
            }
            throw AccessLabException("shared_registration_unavailable", retryable = false)
        }
        if (attempt.profile != null || attempt.consent != null) {
            throw AccessLabException("shared_registration_unavailable", retryable = false)
        }
        val payload = request(
            "POST",
            "/registrations/code",
            body = registrationFields(attempt.username, attempt.displayName)
                .put("code", attempt.code)
                .put("password", attempt.password),
            idempotencyKey = attempt.idempotencyKey,
        )
        if (payload.optString("registration_state") != "complete") {
            throw AccessLabException("registration_incomplete")
        }
        val session = parseSession(payload.optJSONObject("session"))
        return LabRegistration(session, parseAccess(payload.optJSONObject("access"), session.userId))
    }

    // Every registration sends fixed consent versions "lab-v1" for terms and privacy.
    private fun registrationFields(username: String, displayName: String): JSONObject =
        JSONObject()
            .put("username", username)
            .put("display_name", displayName)
            .put("source_app", "motion")
            .put(
                "consent_versions",
                JSONObject()
                    .put("terms", "lab-v1")
                    .put("privacy", "lab-v1"),
            )

    fun refresh(session: LabSession): LabSession {
        if (nativeCenter != null) return nativeCenter.refresh(session)
        val payload = request(
            "POST",
            "/sessions/refresh",
            body = JSONObject().put("refresh_token", session.refreshToken),
        )
        val refreshed = parseSession(payload.optJSONObject("session"))
        // A refresh that returns a session for a different user is rejected, so a session never
        // changes owner.
        if (refreshed.userId != session.userId) throw AccessLabException("invalid_response")
        return refreshed
    }

    fun access(session: LabSession): LabAccess {
        // A native denial is returned unchanged. An allowed result stays allowed only if consent
        // is both satisfied and matches the bundled version, as decided by consentGatedAccess.
        // Only an IOException while reading consent turns into a denial with reason
        // consent_unavailable, and any other exception propagates.
        if (nativeCenter != null) {
            val access = nativeCenter.access(session)
            if (!access.allowed) return access
            return try {
                val state = readConsent(session)
                consentGatedAccess(access, state.satisfied && state.matchesBundled)
            } catch (_: IOException) {
                access.copy(allowed = false, reason = "consent_unavailable")
            }
        }
        val payload = request("GET", "/apps/motion/access", sessionToken = session.accessToken)
        return parseAccess(payload, session.userId)
    }

    private fun parseAccess(payload: JSONObject?, userId: String): LabAccess {
        // The payload must belong to the requested user and app, and allowed must be a real JSON
        // boolean.
        if (
            payload == null ||
            payload.optString("user_id") != userId ||
            payload.optString("app_id") != "motion" ||
            payload.opt("allowed") !is Boolean
        ) {
            throw AccessLabException("invalid_response")
        }
        val reason = payload.optString("reason")
        // The reason must be 1 to 80 lowercase letters or underscores, so an empty reason fails
        // too.
        if (!"^[a-z_]{1,80}$".toRegex().matches(reason)) {
            throw AccessLabException("invalid_response")
        }
        val allowed = payload.getBoolean("allowed")
        if (allowed) {
            if (reason != "allowed" || payload.optString("app_status") !in setOf("active", "trial")) {
                throw AccessLabException("invalid_response")
            }
            val effectiveUntil = parseAccessTimestamp(payload, "effective_until")
            // effective_until may not pass the entitlement expiry. It may not pass released_until
            // either, which is checked only when that field is present and not JSON null.
            if (
                effectiveUntil.isAfter(parseAccessTimestamp(payload, "entitlement_expires_at")) ||
                (!payload.isNull("released_until") &&
                    effectiveUntil.isAfter(parseAccessTimestamp(payload, "released_until")))
            ) {
                throw AccessLabException("invalid_response")
            }
            val serverTime = parseAccessTimestamp(payload, "server_time")
            // The access window must still be open at server_time, or the payload contradicts
            // itself.
            if (!effectiveUntil.isAfter(serverTime)) {
                throw AccessLabException("invalid_response")
            }
            // The later of device time and server time is used. With server_time 10:00,
            // effective_until 10:30 and device now 10:40, the result is allowed=false with reason
            // "allowed". A device clock behind the server cannot extend the window.
            val currentTime = maxOf(now(), serverTime)
            val currentlyAllowed = effectiveUntil.isAfter(currentTime)
            return LabAccess(
                allowed = currentlyAllowed,
                reason = reason,
                effectiveUntil = payload.opt("effective_until") as? String,
                startedAt = payload.opt("started_at") as? String,
                sourceType = payload.opt("source_type") as? String,
                registrationChannel = payload.opt("registration_channel") as? String,
            )
        } else if (reason == "allowed") {
            throw AccessLabException("invalid_response")
        }
        return LabAccess(
            allowed = false,
            reason = reason,
            effectiveUntil = payload.opt("effective_until") as? String,
            startedAt = payload.opt("started_at") as? String,
            sourceType = payload.opt("source_type") as? String,
            registrationChannel = payload.opt("registration_channel") as? String,
        )
    }

    // A missing or unparsable ISO-8601 instant is reported as invalid_response.
    private fun parseAccessTimestamp(payload: JSONObject, field: String): Instant =
        try {
            Instant.parse(payload.getString(field))
        } catch (_: Exception) {
            throw AccessLabException("invalid_response")
        }

    fun logout(session: LabSession) {
        if (nativeCenter != null) return nativeCenter.logout(session)
        val payload = request(
            "POST",
            "/sessions/logout",
            body = JSONObject().put("scope", "current_device"),
            sessionToken = session.accessToken,
        )
        // Loopback logout succeeds only when the server confirms signed_out true with the same
        // current_device scope that was sent.
        if (
            payload.opt("signed_out") != true ||
            payload.optString("scope") != "current_device"
        ) {
            throw AccessLabException("invalid_response")
        }
    }

    fun speech(session: LabSession, text: String): ByteArray {
        // The text must be non-blank and at most 500 characters, or an IllegalArgumentException is
        // thrown. Native mode uses a different endpoint and adds the device id header.
        require(text.isNotBlank() && text.length <= 500)
        val connection = connect(
            URL(if (nativeCenter != null) "https://speech.example/v1/speech" else "http://127.0.0.1:55441/v1/speech"),
        )
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 3_000
            connection.readTimeout = 18_000
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", "Bearer ${session.accessToken}")
            if (nativeCenter != null) connection.setRequestProperty("X-Motion-Device-Id", nativeCenter.deviceId)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            connection.outputStream.use { it.write(JSONObject().put("text", text).toString().toByteArray(Charsets.UTF_8)) }
            // A non-200 status or any media type other than audio/wav throws IllegalStateException
            // through error.
            if (connection.responseCode != 200) error("Speech unavailable")
            val media = connection.contentType?.substringBefore(';')
            if (media != "audio/wav") error("Speech unavailable")
            val body = ByteArrayOutputStream()
            val stream = connection.inputStream
            stream.use {
                val buffer = ByteArray(4_096)
                while (true) {
                    val read = it.read(buffer)
                    if (read < 0) break
                    // The limit of 4,194,348 bytes is checked before each write. For example, a
                    // body already at 4,194,300 bytes plus a 4,096-byte read throws
                    // IllegalStateException.
                    check(body.size() + read <= 4 * 1024 * 1024 + 44)
                    body.write(buffer, 0, read)
                }
            }
            return body.toByteArray()
        } finally {
            // The connection is disconnected after success and after every failure.
            connection.disconnect()
        }
    }

    private fun parseSession(value: JSONObject?): LabSession {
        val payload = value ?: throw AccessLabException("invalid_response")
        val user = payload.optJSONObject("user") ?: throw AccessLabException("invalid_response")
        val access = payload.optString("access_token")
        val refresh = payload.optString("refresh_token")
        val id = user.optString("id")
        val role = user.optString("role")
        if (
            access.isBlank() ||
            refresh.isBlank() ||
            id.isBlank() ||
            payload.optString("token_type") != "Bearer" ||
            role !in setOf("patient", "therapist", "admin", "family")
        ) {
            throw AccessLabException("invalid_response")
        }
        val expiresAt = try {
            Instant.parse(payload.optString("expires_at"))
        } catch (_: Exception) {
            throw AccessLabException("invalid_response")
        }
        return LabSession(access, refresh, id, role, expiresAt)
    }

    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        sessionToken: String? = null,
        idempotencyKey: String? = null,
    ): JSONObject {
        val connection = connect(URL("$base$path"))
        try {
            // Redirects are not followed. A 3xx status falls to the else branch below and becomes
            // invalid_response with that status.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000; connection.readTimeout = 10_000
            connection.useCaches = false; connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            sessionToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            idempotencyKey?.let { connection.setRequestProperty("Idempotency-Key", it) }
            body?.let {
                connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { output -> output.write(it.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val data = ByteArrayOutputStream()
            if (status !in 300..399) {
                // The media type is compared without parameters and in lower case, so
                // "Application/JSON; charset=utf-8" passes.
                val contentType = connection.contentType?.substringBefore(';')?.trim()?.lowercase()
                if (contentType != "application/json") throw AccessLabException("invalid_response", status)
                // Error statuses are read from errorStream. A null stream leaves data empty, which
                // then fails JSON parsing as invalid_response.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                stream?.use {
                    val buffer = ByteArray(1_024)
                    while (true) {
                        val read = it.read(buffer)
                        if (read < 0) break
                        // The body is capped at 32,768 bytes, and the check runs before each chunk
                        // is appended.
                        if (data.size() + read > 32_768) throw AccessLabException("invalid_response")
                        data.write(buffer, 0, read)
                    }
                }
            } else throw AccessLabException("invalid_response", status)
            val payload = try {
                JSONObject(data.toString(Charsets.UTF_8.name()))
            } catch (_: Exception) {
                throw AccessLabException("invalid_response", status)
            }
        // Both success and error bodies must carry exactly this api_version.
        if (payload.optString("api_version") != "motion-access/1.0.0-lab.1") {
            throw AccessLabException("invalid_response", status)
        }
            if (status !in 200..299) {
                val error = payload.optJSONObject("error")
                // A missing code comes back as an empty string and fails the pattern, so it
                // becomes request_failed. retryable defaults to true unless it is a JSON boolean.
                // For example, a 429 with code "rate_limited" and no retryable throws
                // ("rate_limited", 429, true).
                val code = error?.optString("code") ?: "request_failed"
                throw AccessLabException(
                    code.takeIf { pattern -> pattern.matches(Regex("^[a-z_]{1,80}$")) } ?: "request_failed",
                    status,
                    error?.opt("retryable") as? Boolean ?: true,
                )
            }
            // A successful body must wrap its result in a data object, and that object is what the
            // caller gets.
            return payload.optJSONObject("data") ?: throw AccessLabException("invalid_response", status)
        } finally {
            connection.disconnect()
        }
    }

}
