/*
 * Runs the motion app's sign-in, registration and access checks against a remote auth and REST
 * backend over HTTPS. Login goes through parseSession and then registerDevice. A registration
 * takes a session from createRegistrationIdentity or authenticateRegistration, passes it through
 * ensureRegistrationProfile, and then calls activateRegistration. Every network call goes through
 * request, which adds the anon key and optional bearer token, maps failed statuses to
 * AccessLabException codes and parses a size-capped JSON body. Tokens are decoded locally by
 * claims and confirmed by verify through the server's user endpoint before their subject is relied
 * on. Any unexpected shape ends in invalid(), a non-retryable invalid_response.
 */
package com.ixtario.app.access

import java.io.ByteArrayOutputStream
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * connect is called once per request with the full URL. The default casts the opened connection to
 * HttpsURLConnection.
 */
class NativeCenterClient(
    private val anonKey: String,
    val deviceId: String,
    private val connect: (URL) -> HttpsURLConnection = { it.openConnection() as HttpsURLConnection },
) {
    // Every request path is appended to this prefix, so all calls go to one host.
    private val base = "https://access.center.example"

    init {
        // A deviceId must be 8 to 128 letters, digits, dots, underscores or hyphens. For example,
        // "abc" fails at construction with IllegalArgumentException.
        require(deviceId.matches(Regex("^[A-Za-z0-9._-]{8,128}$")))
        // A malformed anon key makes claims throw invalid_response. A well-formed key whose role
        // is not "anon" fails require instead.
        require(claims(anonKey).optString("role") == "anon")
    }

    fun passwordLogin(username: String, password: String): LabSession {
        val user = username.trim()
        // After trimming, the username must be 1 to 32 characters with no whitespace, '@' or
        // control characters, so adding the fixed suffix gives a single address. For example, "
        // ann " becomes "ann".
        require(user.isNotBlank() && user.length <= 32 && !user.contains(Regex("[\\s@\\p{Cntrl}]")))
        val body = JSONObject().put("email", "$user@patients.example").put("password", password)
        val data = request("POST", "/auth/v1/token?grant_type=password", body) as? JSONObject ?: invalid()
        val session = parseSession(data)
        // Device registration runs after the profile loads. If it throws, the tokens already
        // issued are never returned to the caller.
        registerDevice(session)
        return session
    }

    // A well-formed refusal becomes device_unavailable. A malformed result fails inside
    // deviceAllowed as invalid_response.
    internal fun registerDevice(session: LabSession) {
        val result = rpc(
            session,
            "register_app_device_session",
            JSONObject()
                .put("p_app_id", "motion")
                .put("p_device_id", deviceId)
                .put("p_device_label", "Motion Android")
                .put("p_role", JSONObject.NULL),
        ) as? JSONObject ?: invalid()
        if (!deviceAllowed(result)) throw AccessLabException("device_unavailable", retryable = false)
    }
    // Queries the code row directly. The normalized code is URL-encoded as an "eq." filter and
    // limited to patient codes.
    internal fun legacyPreview(code: String): LabCodePreview {
        val rows = request(
            "GET",
            "/rest/v1/registration_codes?select=id,code_type,status,used_by,patient_used,code_expires_at,expires_at,batch_id,release_mode,bound_therapist_id,aphasia_duration_days,psci_duration_days,motion_duration_days,initial_release_days&code=${URLEncoder.encode("eq.${normalizedRegistrationCode(code)}", "UTF-8")}&code_type=eq.patient",
        ) as? JSONArray ?: invalid()
        // Both zero rows and duplicate rows count as an unusable code.
        if (rows.length() != 1) throw AccessLabException("code_unavailable", retryable = false)
        val row = rows.getJSONObject(0)
        // JSON nulls become Kotlin nulls in the preview map.
        val values = row.keys().asSequence().associateWith { key -> row.opt(key).takeUnless { it == JSONObject.NULL } }
        return legacyCodePreview(values, Instant.now())
    }

    // Here the username is only trimmed before the fixed suffix is appended, and the display name
    // goes into signup metadata.
    internal fun createRegistrationIdentity(attempt: CodeRegistrationAttempt): LabSession {
        val response = request(
            "POST",
            "/auth/v1/signup",
            JSONObject()
                .put("email", "${attempt.username.trim()}@patients.example")
                .put("password", attempt.password)
                .put("data", JSONObject().put("username", attempt.username.trim()).put("name", attempt.displayName)),
        ) as? JSONObject ?: invalid()
        // A missing access_token and a JSON null one both end here, instead of failing later in
        // identitySession.
        if (!response.has("access_token") || response.isNull("access_token")) {
            throw AccessLabException("registration_identity_unconfirmed", retryable = false)
        }
        // The role stays "unconfirmed" because no profile is read at this stage.
        return identitySession(response)
    }

    // Uses the same password grant as passwordLogin but skips the profile lookup and device
    // registration. Statuses 400, 401 and 403 surface as invalid_credentials.
    internal fun authenticateRegistration(username: String, password: String): LabSession =
        identitySession(
            request(
                "POST",
                "/auth/v1/token?grant_type=password",
                JSONObject().put("email", "${username.trim()}@patients.example").put("password", password),
            ) as? JSONObject ?: invalid(),
        )

    internal fun ensureRegistrationProfile(session: LabSession, attempt: CodeRegistrationAttempt): LabSession {
        // Confirms the token with the server and checks that its subject is the session's user
        // before touching profiles.
        if (verify(session.accessToken).getString("sub") != session.userId) invalid()
        val select = "/rest/v1/profiles?select=id,username,user_role,name,age,gender,education_years&id=eq.${session.userId}"
        val rows = request("GET", select, token = session.accessToken) as? JSONArray ?: invalid()
        // Only an empty result creates a profile. Any non-empty result goes straight to the
        // single-row check below.
        val row = if (rows.length() == 0) {
            // A missing profile or securityCode throws IllegalStateException here, not
            // AccessLabException.
            val profile = checkNotNull(attempt.profile)
            // request adds the return=representation preference for this exact path, so the insert
            // answers with the created rows as an array.
            val created = request(
                "POST",
                "/rest/v1/profiles",
                JSONObject()
                    .put("id", session.userId)
                    .put("username", attempt.username.trim())
                    .put("name", attempt.displayName.trim())
                    .put("age", profile.age)
                    .put("gender", profile.gender)
                    .put("education_years", profile.educationYears)
                    .put("id_number", checkNotNull(attempt.securityCode).trim())
                    .put("user_role", "patient")
                    .put("avatar_seed", attempt.username.trim()),
                session.accessToken,
            ) as? JSONArray ?: invalid()
            // The insert must return exactly one row carrying this user's id.
            if (created.length() != 1 || created.getJSONObject(0).optString("id") != session.userId) invalid()
            // Re-reads with the same select so the checks below see the stored values.
            request("GET", select, token = session.accessToken) as? JSONArray ?: invalid()
        } else rows
        if (row.length() != 1) throw AccessLabException("registration_profile_missing", retryable = false)
        val profile = row.getJSONObject(0)
        // An existing row under another username or a non-patient role is a conflict. For example,
        // a row with user_role "therapist" fails here.
        if (profile.optString("id") != session.userId || profile.optString("username") != attempt.username.trim() || profile.optString("user_role") != "patient") {
            throw AccessLabException("registration_identity_conflict", retryable = false)
        }
        // The role is fixed to "patient" while the profile fields come from the server row. A
        // non-numeric age or education_years becomes null.
        return LabSession(
            session.accessToken,
            session.refreshToken,
            session.userId,
            "patient",
            session.expiresAt,
            profile.opt("username") as? String,
            profile.opt("name") as? String,
            session.registeredAt,
            (profile.opt("age") as? Number)?.toInt(),
            profile.opt("gender") as? String,
            (profile.opt("education_years") as? Number)?.toInt(),
        )
    }

    internal fun activateRegistration(session: LabSession, codeId: String) {
        // codeId must be a canonical, non-nil UUID.
        if (!uuid(codeId) || verify(session.accessToken).getString("sub") != session.userId) invalid()
        val result = rpc(
            session,
            "activate_registration_code_access",
            JSONObject().put("p_code_id", codeId).put("p_user_id", session.userId),
        ) as? JSONObject ?: invalid()
        // The result is only validated, never returned. activated_apps must exist and every entry
        // must be a string.
        val apps = result.optJSONArray("activated_apps") ?: invalid()
        val values = (0 until apps.length()).map { apps.opt(it) as? String ?: invalid() }
        // Entries must be unique and known. ["motion","motion"] fails, and an empty array passes.
        // therapist_release_created must be a Boolean and release_mode must be "full" or "staged".
        if (values.distinct().size != values.size || values.any { it !in setOf("aphasia", "psci", "motion") } ||
            result.opt("therapist_release_created") !is Boolean || result.optString("release_mode") !in setOf("full", "staged")
        ) invalid()
    }
    internal fun validateCode(code: String): LabCodePreview {
        val normalized = normalizedRegistrationCode(code)
        // Sent with only the anon key, so no session is needed to check a code.
        val result = try {
            request("POST", "/rest/v1/rpc/precheck_registration_code_v1", JSONObject().put("p_code", normalized)) as? JSONObject ?: invalid()
        } catch (error: AccessLabException) {
            // invalid() inside the try also throws AccessLabException, so a non-object result
            // becomes shared_contract_unavailable too. Other codes, such as rate_limited, pass
            // through unchanged.
            if (error.code == "native_request_failed" || error.code == "invalid_response") {
                throw AccessLabException("shared_contract_unavailable", error.status, error.retryable)
            }
            throw error
        }
        val values = result.keys().asSequence().associateWith { key -> result.opt(key).takeUnless { it == JSONObject.NULL } }
        return nativeCodePreview(values, Instant.now())
    }

    fun refresh(session: LabSession): LabSession {
        // Decoded only locally, to capture the old session_id for comparison.
        val previous = claims(session.accessToken)
        val data = request(
            "POST",
            "/auth/v1/token?grant_type=refresh_token",
            JSONObject().put("refresh_token", session.refreshToken),
        ) as? JSONObject ?: invalid()
        val refreshed = parseSession(data)
        // The refreshed tokens must belong to the same user and the same session_id. parseSession
        // reloads the profile, but the device is not re-registered.
        if (refreshed.userId != session.userId ||
            claims(refreshed.accessToken).optString("session_id") != previous.optString("session_id")
        ) invalid()
        return refreshed
    }

    fun access(session: LabSession): LabAccess {
        // The return value is ignored. The call throws if the token is rejected.
        verify(session.accessToken)
        val device = rpc(
            session,
            "validate_app_device_session",
            JSONObject().put("p_app_id", "motion").put("p_device_id", deviceId),
        ) as? JSONObject ?: invalid()
        // A refused device returns its reason, and the feature check is never called.
        if (!deviceAllowed(device)) return LabAccess(false, device.optString("reason"), null, null, null, null)

        val access = rpc(
            session,
            "check_current_app_feature_access",
            JSONObject().put("p_app_id", "motion"),
        ) as? JSONArray ?: invalid()
        if (access.length() != 1) invalid()
        val feature = access.getJSONObject(0)
        val allowed = feature.opt("allowed") as? Boolean ?: invalid()
        val reason = feature.optString("reason")
        if (feature.optString("subject_user_id") != session.userId) invalid()
        // role_bypass counts as no access even when allowed is true.
        if (!allowed || reason == "role_bypass") return LabAccess(false, reason, null, null, null, null)
        // The only granted reason accepted is "ok".
        if (reason != "ok") invalid()
        val expiresAt = try {
            Instant.parse(feature.getString("effective_expires_at"))
        } catch (error: Exception) {
            invalid()
        }
        // The flag follows expiry. An expired timestamp returns false with reason "ok".
        return LabAccess(expiresAt.isAfter(Instant.now()), reason, expiresAt.toString(), null, null, null)
    }

    fun logout(session: LabSession) {
        // Server-side device expiry is attempted first. Whatever happens, the finally block still
        // revokes the token locally.
        try {
            val result = rpc(
                session,
                "expire_current_app_device_session",
                JSONObject().put("p_app_id", "motion").put("p_device_id", deviceId),
            ) as? JSONObject
            // Every field must match exactly. A missing expiredCount defaults to -1 and fails,
            // while 0 passes.
            val locallyReconciled = result != null &&
                result.opt("ok") == true &&
                result.opt("allowed") == true &&
                result.optString("reason") == "expired" &&
                result.optString("appId") == "motion" &&
                result.optInt("expiredCount", -1) >= 0
            if (!locallyReconciled) throw AccessLabException("remote_logout_unconfirmed")
        } finally {
            // With empty set, only a 204 succeeds, and a 200 fails at the content check in
            // request. An exception thrown here replaces any exception from the try block.
            request("POST", "/auth/v1/logout?scope=local", token = session.accessToken, empty = true)
        }
    }

    private fun parseSession(data: JSONObject): LabSession {
        val base = identitySession(data)
        val select = "select=id,user_role,username,name,age,gender,education_years"
        val profiles = request("GET", "/rest/v1/profiles?$select&id=eq.${base.userId}", token = base.accessToken) as? JSONArray ?: invalid()
        // Zero or several profile rows mean the account has no usable profile.
        if (profiles.length() != 1) throw AccessLabException("registration_incomplete", retryable = false)
        val profile = profiles.getJSONObject(0)
        val role = profile.optString("user_role")
        // Only four roles are accepted, and the role replaces the "unconfirmed" value from
        // identitySession.
        if (profile.optString("id") != base.userId || role !in setOf("patient", "therapist", "family", "admin")) invalid()
        return LabSession(base.accessToken, base.refreshToken, base.userId, role, base.expiresAt, profile.opt("username") as? String, profile.opt("name") as? String, base.registeredAt, (profile.opt("age") as? Number)?.toInt(), profile.opt("gender") as? String, (profile.opt("education_years") as? Number)?.toInt())
    }

    private fun identitySession(data: JSONObject): LabSession {
        // verify runs both the local claim checks and the server lookup before any field is
        // trusted.
        val claims = verify(data.optString("access_token"))
        val refresh = data.optString("refresh_token")
        // The refresh token must be 1 to 8192 URL-safe characters, and the embedded user id must
        // equal the token subject.
        if (data.optString("token_type") != "bearer" || !refresh.matches(Regex("^[A-Za-z0-9._~-]{1,8192}$")) ||
            data.optJSONObject("user")?.optString("id") != claims.getString("sub")) invalid()
        // expiresAt comes from the exp claim. A missing or unparseable created_at gives a null
        // registeredAt instead of failing.
        return LabSession(data.optString("access_token"), refresh, claims.getString("sub"), "unconfirmed", Instant.ofEpochSecond(claims.getLong("exp")), null, null, runCatching { Instant.parse(data.getJSONObject("user").getString("created_at")) }.getOrNull())
    }

    private fun verify(token: String): JSONObject {
        val claims = claims(token)
        // exp must be strictly after the current second, so exp equal to now fails. A missing nbf
        // reads as 0 and passes.
        if (claims.optString("role") != "authenticated" || claims.optBoolean("is_anonymous") ||
            !uuid(claims.optString("sub")) || !uuid(claims.optString("session_id")) ||
            claims.optLong("exp") <= Instant.now().epochSecond || claims.optLong("nbf") > Instant.now().epochSecond) invalid()
        // The server accepting the token at the user endpoint is what confirms it, since claims
        // skips the signature.
        val user = request("GET", "/auth/v1/user", token = token) as? JSONObject ?: invalid()
        if (user.optString("id") != claims.getString("sub") || user.optBoolean("is_anonymous")) invalid()
        return claims
    }

    // Decodes the JWT payload; the signature is not checked here, verify() confirms the token with the server.
    private fun claims(token: String): JSONObject = try {
        // Every require failure in this block, like any decoding error, is caught and turned into
        // invalid_response.
        require(token.length <= 8192)
        val parts = token.split('.')
        // Exactly three unpadded base64url segments are needed, because '=' is rejected by the
        // pattern.
        require(parts.size == 3 && parts.all { it.matches(Regex("^[A-Za-z0-9_-]+$")) })
        val header = JSONObject(String(Base64.getUrlDecoder().decode(parts[0]), Charsets.UTF_8))
        // The alg check is case-insensitive, so "NONE" fails too. Any crit header is rejected.
        require(header.optString("alg").isNotBlank() && header.optString("alg").lowercase() != "none" && !header.has("crit"))
        JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
    } catch (error: Exception) {
        invalid()
    }

    // Accepts 8-4-4-4-12 hex in either case and rejects the nil UUID.
    private fun uuid(value: String) = value.matches(Regex("^[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$")) && value != "00000000-0000-0000-0000-000000000000"
    // ok=true with allowed=false returns false as a refusal. allowed=true with ok=false, or with a
    // reason other than "ok", is malformed.
    private fun deviceAllowed(row: JSONObject): Boolean {
        if (row.opt("ok") !is Boolean || row.opt("allowed") !is Boolean || row.has("appId") && row.optString("appId") != "motion") invalid()
        if (row.opt("allowed") == true && (row.opt("ok") != true || row.optString("reason") != "ok")) invalid()
        return row.opt("ok") == true && row.opt("allowed") == true
    }
    // Each RPC is a POST carrying the session's bearer token.
    private fun rpc(session: LabSession, name: String, body: JSONObject): Any = request("POST", "/rest/v1/rpc/$name", body, session.accessToken)

    private fun request(method: String, path: String, body: JSONObject? = null, token: String? = null, empty: Boolean = false): Any {
        val connection = connect(URL("$base$path"))
        try {
            // Redirects are not followed, so a 3xx response falls into the error mapping as
            // native_request_failed.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 10_000
            connection.useCaches = false
            connection.requestMethod = method
            connection.setRequestProperty("apikey", anonKey)
            connection.setRequestProperty("Accept", "application/json")
            if (method == "POST" && path == "/rest/v1/profiles") connection.setRequestProperty("Prefer", "return=representation")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request, including any body written above.
            val status = connection.responseCode
            if (empty && status == 204) return JSONObject()
            if (status !in setOf(200, 201)) {
                val mappedCode = when {
                    // Statuses 400, 401 and 403 count as bad credentials only on password grants.
                    // Elsewhere those statuses become native_request_failed.
                    path.contains("grant_type=password") && status in setOf(400, 401, 403) -> "invalid_credentials"
                    status == 429 -> "rate_limited"
                    else -> "native_request_failed"
                }
                // REST paths let the error body override the status mapping, checked in this
                // order. For example, a 409 with code 23505 becomes registration_profile_conflict,
                // and an unrecognized 400 from activation becomes registration_manual_review.
                val code = (if (path.startsWith("/rest/v1/")) {
                    val error = readErrorJson(connection)
                    val errorCode = error?.optString("code")
                    when {
                        error?.optString("message") == "registration_profile_missing" &&
                            errorCode.orEmpty() in setOf("P0001", "22023") -> "registration_profile_missing"
                        error?.optString("message") == "activation_receipt_conflict" -> "activation_receipt_conflict"
                        errorCode == "42501" -> "registration_authority_denied"
                        errorCode == "23505" -> "registration_profile_conflict"
                        path.endsWith("/activate_registration_code_access") &&
                            status in 400..499 && status != 429 -> "registration_manual_review"
                        else -> mappedCode
                    }
                } else {
                    mappedCode
                })
                // Only 5xx and 429 are retryable. A 503, for example, becomes a retryable
                // native_request_failed.
                throw AccessLabException(code, status, retryable = status >= 500 || status == 429)
            }
            // Media-type parameters such as charset are ignored. Any other content type is
            // invalid.
            if (empty || connection.contentType?.substringBefore(';')?.trim() != "application/json") invalid()
            return readJsonBody(connection)
        } finally {
            connection.disconnect()
        }
    }

    private fun readJsonBody(connection: HttpsURLConnection): Any {
        val output = ByteArrayOutputStream()
        connection.inputStream.use { input ->
            val buffer = ByteArray(4_096)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Bodies larger than 65,536 bytes are rejected.
                if (output.size() + read > 65_536) invalid()
                output.write(buffer, 0, read)
            }
        }
        val text = output.toString("UTF-8")
        return try {
            // A body whose first non-blank character is '[' parses as an array. Anything else must
            // be an object.
            if (text.trimStart().startsWith("[")) JSONArray(text) else JSONObject(text)
        } catch (error: Exception) {
            invalid()
        }
    }

    private fun readErrorJson(connection: HttpsURLConnection): JSONObject? = runCatching {
        val output = ByteArrayOutputStream()
        connection.errorStream?.use { input ->
            val buffer = ByteArray(1_024)
            // The loop may read one buffer past 8,192 bytes. Any such body is then dropped as
            // null.
            while (output.size() <= 8_192) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
            }
        }
        // A missing error stream leaves the output empty, so the JSONObject parse fails and
        // runCatching returns null.
        if (output.size() > 8_192) null else JSONObject(output.toString("UTF-8"))
    }.getOrNull()

    private fun invalid(): Nothing = throw AccessLabException("invalid_response", retryable = false)
}
