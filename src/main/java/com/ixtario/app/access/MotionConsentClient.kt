/*
 * Fetches and records the user's motion consent from a remote HTTPS service, validating every
 * response field before building a state. read and save both go through request, which sends GET
 * or POST to the consents endpoint via exchange and passes the JSON to decode.
 * checkRegistrationReady fetches the public legal manifest without a session and wraps it as a
 * revision-zero state before decoding. exchange sets auth headers, maps HTTP status codes and
 * reads a size-capped body, while decode checks types, ranges and cross-field consistency and
 * throws invalid_response on any mismatch.
 */
package com.ixtario.app.access

import java.io.ByteArrayOutputStream
import java.net.URL
import java.time.Instant
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class MotionConsentClient(
    private val deviceId: String,
    private val bundledVersion: String,
    texts: Map<String, String>,
    private val connect: (URL) -> HttpsURLConnection = { it.openConnection() as HttpsURLConnection }
) {
    // Computed once from the bundled texts, then compared with the server's document hashes in
    // decode.
    private val hashes = consentDocumentHashes(texts)

    // A null write makes request send a GET, while save sends the write as a POST body.
    fun read(session: LabSession): MotionConsentState = request(session, null)

    fun save(session: LabSession, write: MotionConsentWrite): MotionConsentState =
        request(session, write)

    fun checkRegistrationReady(consent: SharedRegistrationConsent) {
        // The published legal manifest is decoded as if no consent had been recorded yet.
        val state = decode(JSONObject().put("manifest", exchange("/v1/legal", null, null)).put("revision", 0).put("event", JSONObject.NULL).put("consentSatisfied", false))
        // Throws unless the manifest is published, matches the bundled texts, and the consent
        // names the same version with both terms and privacy accepted.
        if (!state.published || !state.matchesBundled || consent.documentVersion != state.version || !consent.termsAccepted || !consent.privacyAccepted) {
            throw AccessLabException("legal_update_required", retryable = false)
        }
    }

    private fun invalid(): Nothing = throw AccessLabException("invalid_response", retryable = false)
    // The key set must equal the expected set exactly, so both extra keys and missing keys are
    // rejected.
    private fun JSONObject.exact(keys: Set<String>) { if (keys().asSequence().toSet() != keys) invalid() }
    private fun JSONObject.documents(): Map<String, String> {
        exact(consentKeys)
        return consentKeys.associateWith {
            (opt(it) as? String ?: invalid()).also { hash -> if (!Regex("^[0-9a-f]{64}$").matches(hash)) invalid() }
        }
    }
    private fun JSONObject.choices(): Map<String, Boolean> {
        exact(consentKeys)
        return consentKeys.associateWith { opt(it) as? Boolean ?: invalid() }
    }

    private fun decode(body: JSONObject): MotionConsentState {
        val manifest = body.optJSONObject("manifest") ?: invalid()
        val version = (manifest.opt("version") as? String)?.takeIf { it.length in 1..80 } ?: invalid()
        val published = manifest.opt("published") as? Boolean ?: invalid()
        // A published manifest whose version contains "draft" in any letter case is rejected.
        if (published && version.contains("draft", ignoreCase = true)) invalid()
        val documents = manifest.optJSONObject("documents")?.documents() ?: invalid()
        val revisionNumber = body.opt("revision") as? Number ?: invalid()
        val revisionValue = revisionNumber.toDouble()
        // Fractional revisions are caught below, for example 2.5 becomes 2, and 2.0 != 2.5 fails
        // the check.
        if (revisionValue.isNaN() || revisionValue.isInfinite() || revisionValue < 0 || revisionValue > 999_999_999) invalid()
        val revision = revisionValue.toInt()
        if (revisionValue != revision.toDouble()) invalid()
        val satisfied = body.opt("consentSatisfied") as? Boolean ?: invalid()
        val event = body.optJSONObject("event")
        var choices = consentKeys.associateWith { false }
        val matchesCurrent = if (revision == 0) {
            // Revision 0 requires the "event" key to be present with an explicit JSON null.
            if (!body.has("event") || !body.isNull("event")) invalid()
            false
        } else {
            if (event == null) invalid()
            val eventVersion = event.opt("version") as? String ?: invalid()
            val eventChoices = event.optJSONObject("choices")?.choices() ?: invalid()
            choices = eventChoices
            val sameVersion = eventVersion == version
            // The event's documents are parsed only when the versions match, because the && skips
            // the right side otherwise.
            val sameDocuments = sameVersion && (event.optJSONObject("documents")?.documents() ?: invalid()) == documents
            // receivedAt must parse as an ISO-8601 instant; the parsed value is discarded.
            try { Instant.parse(event.getString("receivedAt")) } catch (_: Exception) { invalid() }
            sameDocuments
        }
        // The server's flag must agree with the local result: a published manifest with a matching
        // event and all choices true requires true, and any other case requires false.
        if (satisfied != (published && matchesCurrent && choices.values.all { it })) invalid()
        // Choices recorded against another version or other documents are reported as all false.
        if (!matchesCurrent) choices = consentKeys.associateWith { false }
        // The final flag is true only when the server version equals bundledVersion and its hashes
        // equal those computed locally.
        return MotionConsentState(version, documents, published, revision, choices, satisfied, version == bundledVersion && documents == hashes)
    }

    private fun request(session: LabSession, write: MotionConsentWrite?) = decode(
        exchange("/v1/consents", session, write?.let {
            JSONObject().put("requestId", it.requestId).put("revision", it.revision).put("version", it.version).put("documents", JSONObject(it.documents)).put("choices", JSONObject(it.choices))
        })
    )

    private fun exchange(path: String, session: LabSession?, body: JSONObject?): JSONObject {
        // Rejects an expired session before any connection opens; null-session calls skip this
        // check.
        if (session != null && !session.expiresAt.isAfter(Instant.now())) throw AccessLabException("session_expired", 401, false)
        val connection = connect(URL("https://service.example$path"))
        try {
            // With redirects off, a 3xx response reaches the status check and maps to
            // consent_unavailable.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 10_000
            connection.useCaches = false
            connection.requestMethod = if (body == null) "GET" else "POST"
            session?.let {
                connection.setRequestProperty("Authorization", "Bearer ${it.accessToken}")
                connection.setRequestProperty("X-Motion-Device-Id", deviceId)
            }
            connection.setRequestProperty("Accept", "application/json")
            body?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // The third exception argument is true only for 5xx and 429 responses.
            if (status !in setOf(200, 201)) {
                throw AccessLabException(
                    when (status) { 401 -> "session_expired"; 409 -> "consent_conflict"; else -> "consent_unavailable" },
                    status,
                    status >= 500 || status == 429
                )
            }
            // Parameters after ';' are removed, so "application/json; charset=utf-8" passes.
            if (connection.contentType?.substringBefore(';')?.trim() != "application/json") invalid()
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(2_048)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The size is checked before writing, so 16,000 buffered bytes plus a
                    // 2,048-byte read (18,048) exceeds 16,384 and fails.
                    if (output.size() + read > 16_384) invalid()
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // Malformed JSON becomes invalid_response, and the finally block disconnects on every
            // exit path.
            return try { JSONObject(bytes.toString(Charsets.UTF_8)) } catch (_: Exception) { invalid() }
        } finally { connection.disconnect() }
    }
}
