/*
 * Stores registration checkpoints in SharedPreferences as JSON, one entry per username-hash and
 * code-hash pair, and still reads an older single "pending" slot. load and findByCode both go
 * through read, which checks every field and turns any malformed entry into a non-retryable
 * AccessLabException; it returns null only when the key is absent. save and clear each apply one
 * synchronous commit, and in that same commit they drop the single slot when it holds the same
 * pair.
 */
package com.ixtario.app.access

import android.content.SharedPreferences
import org.json.JSONObject

class RegistrationPreferences(
    private val preferences: SharedPreferences
) : RegistrationCheckpointStore {
    /**
     * Two 64-character hex hashes give a key of the form "pending.<usernameHash>.<codeHash>". read
     * later checks that the stored hashes rebuild this exact key.
     */
    private fun key(usernameHash: String, codeHash: String) = "pending.$usernameHash.$codeHash"
    /**
     * The per-pair entry is tried first. The single slot is accepted only when both of its hashes
     * equal the requested ones.
     */
    override fun load(usernameHash: String, codeHash: String): RegistrationCheckpoint? = read(key(usernameHash, codeHash))
        ?: read(PENDING)?.takeIf { it.usernameHash == usernameHash && it.codeHash == codeHash }
    /**
     * The single slot is checked first. The scan then matches keys by suffix only, so the first
     * matching entry in the map's iteration order is returned. The bare "pending" key lacks the
     * "pending." prefix and is never scanned twice.
     */
    override fun findByCode(codeHash: String): RegistrationCheckpoint? = read(PENDING)?.takeIf { it.codeHash == codeHash }
        ?: preferences.all.keys.asSequence()
            .filter { it.startsWith("pending.") && it.endsWith(".$codeHash") }
            .mapNotNull { read(it) }
            .firstOrNull()

    private fun read(specificKey: String): RegistrationCheckpoint? {
        val raw = preferences.getString(specificKey, null) ?: return null
        return try {
            require(raw.length <= 8192)
            val json = JSONObject(raw)
            require(json.getInt("schema") == 1)
            require(json.getString("usernameHash").matches(Regex("^[0-9a-f]{64}$")))
            require(json.getString("codeHash").matches(Regex("^[0-9a-f]{64}$")))
            // An entry stored under a key its own hashes do not rebuild is rejected. The single
            // slot is exempt from this check.
            if (specificKey != PENDING) require(specificKey == key(
                json.getString("usernameHash"), json.getString("codeHash")
            ))
            require(json.getString("codeId").isUuid())
            val owner = json.takeUnless { it.isNull("ownerId") }?.getString("ownerId")
                ?.also { require(it.isUuid()) }
            val stage = RegistrationStage.valueOf(json.getString("stage"))
            // Every stage after IDENTITY_REQUESTED must carry an ownerId.
            require(stage == RegistrationStage.IDENTITY_REQUESTED || owner != null)
            require(json.getInt("durationDays") in 0..3650)
            require(json.getInt("activationAttempts") in 0..3)
            require(json.getString("releaseMode") in setOf("full", "staged"))
            val consent = json.optJSONObject("consentWrite")?.let { write ->
                val documents = write.getJSONObject("documents")
                val choices = write.getJSONObject("choices")
                // Both maps must have exactly the key set in consentKeys, with nothing missing and
                // nothing extra.
                require(documents.keys().asSequence().toSet() == consentKeys)
                require(choices.keys().asSequence().toSet() == consentKeys)
                MotionConsentWrite(
                    requestId = write.getString("requestId").also { require(it.isUuid()) },
                    revision = write.getInt("revision").also { require(it in 1..999_999_999) },
                    version = write.getString("version").also { require(it.length in 1..80) },
                    documents = consentKeys.associateWith {
                        documents.getString(it).also { hash ->
                            require(hash.matches(Regex("^[0-9a-f]{64}$")))
                        }
                    },
                    choices = consentKeys.associateWith {
                        // Only real JSON booleans pass. A string such as "true" fails the cast and
                        // raises an error.
                        choices.opt(it) as? Boolean ?: error("Invalid choice")
                    }
                )
            }
            // ACTIVATION_PENDING and ACCESS_PENDING cannot exist without a recorded consent write.
            require(stage !in setOf(
                RegistrationStage.ACTIVATION_PENDING,
                RegistrationStage.ACCESS_PENDING
            ) || consent != null)
            RegistrationCheckpoint(
                usernameHash = json.getString("usernameHash"),
                codeHash = json.getString("codeHash"),
                codeId = json.getString("codeId"),
                releaseMode = json.getString("releaseMode"),
                durationDays = json.getInt("durationDays"),
                ownerId = owner,
                stage = stage,
                activationAttempts = json.getInt("activationAttempts"),
                consentWrite = consent,
                failure = json.takeUnless { it.isNull("failure") }?.getString("failure")
                    ?.also { require(it.matches(Regex("^[a-z_]{1,80}$"))) }
            )
        } catch (e: Exception) {
            // Every JSON, enum or require failure ends up here, so a corrupt entry surfaces as
            // this error and never as null.
            throw AccessLabException("registration_recovery_unavailable", retryable = false)
        }
    }

    /**
     * Hex digits of either case are accepted, but the all-zero UUID is refused.
     */
    private fun String.isUuid(): Boolean =
        Regex("^[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$").matches(this) &&
            this != "00000000-0000-0000-0000-000000000000"

    override fun save(value: RegistrationCheckpoint) {
        val consent = value.consentWrite?.let { write ->
            JSONObject()
                .put("requestId", write.requestId)
                .put("revision", write.revision)
                .put("version", write.version)
                .put("documents", JSONObject(write.documents))
                .put("choices", JSONObject(write.choices))
        }
        // Null fields are written as JSONObject.NULL so the keys still exist. read's isNull and
        // optJSONObject checks then yield null for them.
        val raw = JSONObject()
            .put("schema", 1)
            .put("usernameHash", value.usernameHash)
            .put("codeHash", value.codeHash)
            .put("codeId", value.codeId)
            .put("releaseMode", value.releaseMode)
            .put("durationDays", value.durationDays)
            .put("ownerId", value.ownerId ?: JSONObject.NULL)
            .put("stage", value.stage.name)
            .put("activationAttempts", value.activationAttempts)
            .put("consentWrite", consent ?: JSONObject.NULL)
            .put("failure", value.failure ?: JSONObject.NULL)
        preferences.edit()
            .putString(key(value.usernameHash, value.codeHash), raw.toString())
            .also {
                // This moves a matching single-slot checkpoint to its per-pair key within the same
                // commit.
                if (matchesLegacy(value)) it.remove(PENDING)
            }
            .let { if (!it.commit()) throw AccessLabException("registration_recovery_unavailable") }
    }

    // Whether the single-slot "pending" entry holds this same checkpoint.
    private fun matchesLegacy(value: RegistrationCheckpoint): Boolean {
        val checkpoint = read(PENDING)
        return checkpoint != null && checkpoint.usernameHash == value.usernameHash &&
            checkpoint.codeHash == value.codeHash
    }

    override fun clear(value: RegistrationCheckpoint) {
        preferences.edit().remove(key(value.usernameHash, value.codeHash))
            .also {
                if (matchesLegacy(value)) it.remove(PENDING)
            }
            .let { if (!it.commit()) throw AccessLabException("registration_recovery_unavailable") }
    }

    private companion object {
        /**
         * This is the key of the single-slot entry that load and findByCode fall back to.
         */
        const val PENDING = "pending"
    }
}
