/*
 * Holds the sign-in, registration and consent state for an access screen as Compose state, and
 * drives the AccessLabClient calls that change it. Each change to registration is paired with
 * publishSyncIdentity, which builds the sync session that currentSyncSession hands out. Sync is
 * offered only while access is allowed and no consent write is pending. UI actions go through
 * perform, which sets busy, runs a suspend block in the view model's own main-thread scope and
 * turns AccessLabException and IOException into a message. Network calls run on Dispatchers.IO and
 * then compare registration by reference with the value they started from. Their results are
 * dropped if a sign-out, accept or other update replaced it meanwhile.
 */
package com.ixtario.app.access

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.ixtario.app.onboarding.EntryContext
import com.ixtario.app.records.SyncSession
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The client's phoneRegistrationEnabled flag sets the starting path and login mode. Its
 * usesCloudConsent flag decides whether the consent methods contact the server at all.
 */
class AccessViewModel(
    val client: AccessLabClient = AccessLabClient()
) : ViewModel() {
    /**
     * Path 0 is the phone-verification path and is reachable only when the client enables phone
     * registration; otherwise path is 1. Only selectPath and clearForm change it.
     */
    var path by mutableIntStateOf(if (client.phoneRegistrationEnabled) 0 else 1)
        private set
    /**
     * Starts in login mode exactly when phone registration is disabled, and clearForm restores the
     * same default.
     */
    var loginMode by mutableStateOf(!client.phoneRegistrationEnabled)
    var phone by mutableStateOf("")
    var otp by mutableStateOf("")
    var username by mutableStateOf("")
    var displayName by mutableStateOf("")
    var password by mutableStateOf("")
    var confirmPassword by mutableStateOf("")
    var securityCode by mutableStateOf("")
    var age by mutableStateOf("")
    var gender by mutableStateOf("")
    var educationYears by mutableStateOf("")
    var code by mutableStateOf("")
    var consent by mutableStateOf(false)
    var privacyConsent by mutableStateOf(false)
    var sensitiveConsent by mutableStateOf(false)
    var challenge by mutableStateOf<LabChallenge?>(null)
    var verification by mutableStateOf<PhoneVerification?>(null)
    var preview by mutableStateOf<LabCodePreview?>(null)
    var attempt by mutableStateOf<CodeRegistrationAttempt?>(null)
    /**
     * Every update assigns a new LabRegistration object. The suspend methods compare it with ===
     * against the value they started from to detect that it changed while they were suspended.
     */
    var registration by mutableStateOf<LabRegistration?>(null)
        private set
    /**
     * Set and cleared only by perform; selectPath, restartPhoneVerification and signOut do nothing
     * while it is true.
     */
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
    var savedConsent by mutableStateOf<MotionConsentState?>(null)
        private set
    /**
     * A consent write built by saveConsent and not yet confirmed. While it is non-null,
     * publishSyncIdentity publishes nothing, entryContext denies entry and loadConsent does not
     * read. saveConsent resends this same write instead of building a new one.
     */
    var pendingConsentWrite by mutableStateOf<MotionConsentWrite?>(null)
        private set

    /**
     * Pairs the published session with the instant after which currentSyncSession stops returning
     * it.
     */
    private class SyncIdentity(
        val session: SyncSession,
        val validUntil: Instant
    )

    /**
     * Volatile so a thread other than the writer sees the latest identity. It is always replaced
     * as a whole, never changed in place.
     */
    @Volatile
    private var syncIdentity: SyncIdentity? = null
    /**
     * Incremented on every publish, including null ones, so each new SyncSession carries a
     * generation higher than any earlier one.
     */
    private var sessionGeneration = 0L

    // Returns the sync session only while the published identity is still valid at [now].
    fun currentSyncSession(now: Instant = Instant.now()): SyncSession? =
        syncIdentity?.takeIf { it.validUntil.isAfter(now) }?.session

    /**
     * Publishes null when value is null, access is not allowed or a consent write is pending. A
     * missing or unparseable effectiveUntil becomes Instant.MIN, so currentSyncSession then
     * returns null for any time. For example, a session expiring in 10 minutes with access ending
     * in 5 gives a 5-minute deadline.
     */
    private fun publishSyncIdentity(value: LabRegistration?) {
        sessionGeneration += 1
        syncIdentity = value?.takeIf { it.access.allowed && pendingConsentWrite == null }?.let { authenticated ->
            // The earlier of the access deadline and the session expiry becomes the local deadline.
            val accessUntil = authenticated.access.effectiveUntil
                ?.let { raw -> runCatching { Instant.parse(raw) }.getOrDefault(Instant.MIN) }
                ?: Instant.MIN
            SyncIdentity(
                SyncSession(
                    authenticated.session.userId,
                    authenticated.session.accessToken,
                    generation = sessionGeneration
                ),
                minOf(accessUntil, authenticated.session.expiresAt)
            )
        }
    }

    /**
     * The running refresh and the registration it serves. refreshAccess joins the flight only when
     * refreshFor is the very registration it was called with.
     */
    private var refreshFlight: Deferred<Unit>? = null
    private var refreshFor: LabRegistration? = null
    // Session whose token refresh was sent but not confirmed; it is not refreshed again.
    private var uncertainRefresh: LabSession? = null
    // Session whose server-side logout has not completed yet.
    private var pendingLogout: LabSession? = null

    // True until the logout of the signed-out session has completed.
    internal val remoteSignOutPending: Boolean
        get() = pendingLogout != null

    // Only allowed, unexpired registrations without a pending consent write can enter.
    fun entryContext(now: Instant = Instant.now()): EntryContext {
        // Without a registration, the default EntryContext is returned.
        val current = registration ?: return EntryContext()
        return EntryContext(
            current.session.userId,
            current.access.allowed && pendingConsentWrite == null &&
                current.session.expiresAt.isAfter(now) &&
                current.access.effectiveUntil?.let {
                    // An unparseable deadline counts as expired. A missing effectiveUntil yields
                    // null, which fails the == true test, so entry is denied too.
                    runCatching { Instant.parse(it).isAfter(now) }.getOrDefault(false)
                } == true
        )
    }

    /**
     * pendingConsentWrite is cleared before publishSyncIdentity runs, because a pending write
     * would make it publish no identity for the accepted registration.
     */
    fun accept(value: LabRegistration) {
        uncertainRefresh = null
        savedConsent = null
        pendingConsentWrite = null
        publishSyncIdentity(value)
        registration = value
        clearForm()
    }

    /**
     * getValue throws if any of the three choice keys is missing from the server state.
     */
    private fun showConsent(state: MotionConsentState) {
        savedConsent = state
        consent = state.choices.getValue("terms")
        privacyConsent = state.choices.getValue("privacy")
        sensitiveConsent = state.choices.getValue("sensitive")
    }

    /**
     * Returns without reading while a write is pending, so showConsent does not replace the
     * choices that write carries.
     */
    suspend fun loadConsent() {
        if (!client.usesCloudConsent || pendingConsentWrite != null) return
        val current = registration ?: return
        try {
            val state = withContext(Dispatchers.IO) { client.readConsent(current.session) }
            // The registration was replaced during the read, so the result is dropped without
            // touching the form.
            if (registration !== current) return
            showConsent(state)
            // The read choices stay on the form, but access is blocked with consent_required and
            // the sync identity is withdrawn until a later refresh allows it.
            if (!state.satisfied || !state.matchesBundled) {
                registration = LabRegistration(
                    current.session,
                    current.access.copy(allowed = false, reason = "consent_required")
                )
                publishSyncIdentity(registration)
            }
        } catch (exception: IOException) {
            // Only an IOException blocks access, with consent_unavailable; other exceptions
            // propagate and leave registration as it was.
            if (registration === current) {
                registration = LabRegistration(
                    current.session,
                    current.access.copy(allowed = false, reason = "consent_unavailable")
                )
                publishSyncIdentity(registration)
            }
            throw exception
        }
    }

    /**
     * savedConsent from an earlier loadConsent serves as the baseline, so saving fails with
     * consent_unavailable until one succeeds. A withdraw sends all three choices as false.
     */
    suspend fun saveConsent(withdraw: Boolean = false) {
        if (!client.usesCloudConsent) return
        val current = registration ?: return
        val baseline = savedConsent ?: throw AccessLabException("consent_unavailable")
        val writeToSend = pendingConsentWrite ?: consentWrite(
            baseline,
            if (withdraw) {
                mapOf("terms" to false, "privacy" to false, "sensitive" to false)
            } else {
                mapOf(
                    "terms" to consent,
                    "privacy" to privacyConsent,
                    "sensitive" to sensitiveConsent
                )
            }
        ).also { pendingConsentWrite = it }
        // Access is blocked before the write goes out, so entry and sync stay off while it is in
        // flight and after it fails.
        val blocked = LabRegistration(
            current.session,
            current.access.copy(allowed = false, reason = "consent_required")
        )
        registration = blocked
        publishSyncIdentity(blocked)
        try {
            val state = withContext(Dispatchers.IO) {
                client.saveConsent(blocked.session, writeToSend)
            }
            // Registration was replaced while waiting, so the confirmed state is not applied here.
            if (registration !== blocked) return
            pendingConsentWrite = null
            showConsent(state)
            message = "\u9009\u62e9\u5df2\u4fdd\u5b58"
            // The refresh asks the server for access again; it is the step that can lift the block
            // set above.
            refreshAccess()
        } catch (exception: AccessLabException) {
            // On a conflict the write and all local choices are discarded and the consent is read
            // again. An IOException from that read propagates instead of the conflict. Other
            // failures keep pendingConsentWrite, so the next save resends it.
            if (registration === blocked && exception.code == "consent_conflict") {
                pendingConsentWrite = null
                savedConsent = null
                consent = false
                privacyConsent = false
                sensitiveConsent = false
                loadConsent()
            }
            throw exception
        }
    }

    /**
     * Ignored for indexes outside 0..1, for path 0 when phone registration is off, while busy, or
     * while an attempt or verification exists.
     */
    fun selectPath(index: Int) {
        if (index !in 0..1 || index == 0 && !client.phoneRegistrationEnabled || busy ||
            attempt != null || verification != null
        ) {
            return
        }
        // clearForm resets path to its default, so the chosen index is assigned after it.
        if (index != path) {
            clearForm()
            path = index
        }
    }

    /**
     * Only applies before sign-in on the phone path. It drops the challenge, verification, code
     * and consent but keeps the phone number.
     */
    fun restartPhoneVerification() {
        if (busy || path != 0 || registration != null) return
        challenge = null
        verification = null
        otp = ""
        consent = false
        message = null
    }

    /**
     * Runs on the main thread so its checks and assignments do not interleave with perform and the
     * other state writers. A caller for a registration whose refresh is already active awaits that
     * flight and gets its failure too.
     */
    suspend fun refreshAccess() = withContext(Dispatchers.Main.immediate) {
        val current = registration ?: return@withContext
        refreshFlight?.takeIf { it.isActive && refreshFor === current }?.let {
            it.await()
            return@withContext
        }
        val deferred = scope.async(start = CoroutineStart.LAZY) {
            var effective = current
            try {
                // A session whose earlier refresh was never confirmed is not refreshed again. The
                // failure goes through the catch below, which blocks access.
                if (uncertainRefresh === current.session) {
                    throw AccessLabException("session_refresh_uncertain")
                }
                // Refreshes when the token expires within 30 seconds. A session expiring in 20
                // seconds is refreshed; one expiring in 60 goes straight to the access check.
                if (!current.session.expiresAt
                        .isAfter(Instant.now().plusSeconds(30))
                ) {
                    // Mark the session before the refresh goes out so an unconfirmed refresh is not repeated.
                    uncertainRefresh = current.session
                    val refreshed =
                        withContext(Dispatchers.IO) { client.refresh(current.session) }
                    // If registration was replaced while refreshing, the new session is dropped
                    // and the old session stays marked as uncertain.
                    if (registration !== current) throw CancellationException(
                        "Session changed during token refresh"
                    )
                    uncertainRefresh = null
                    // The refreshed session is stored as not allowed, so a failed access check
                    // below leaves it blocked instead of reusing the old access.
                    effective = LabRegistration(refreshed, current.access.copy(allowed = false))
                    registration = effective
                    // Points the flight at the refreshed registration so callers that already see
                    // it join this flight.
                    refreshFor = effective
                    publishSyncIdentity(effective)
                }
                val access = withContext(Dispatchers.IO) { client.access(effective.session) }
                if (registration !== effective) throw CancellationException(
                    "Session changed during access refresh"
                )
                val updated = LabRegistration(effective.session, access)
                publishSyncIdentity(updated)
                registration = updated
            } catch (exception: Exception) {
                // Any failure, cancellation included, blocks access only if registration is still
                // the one this flight produced.
                if (registration === effective) {
                    registration = LabRegistration(effective.session, effective.access.copy(allowed = false))
                    publishSyncIdentity(registration)
                }
                throw exception
            }
        }
        // Recorded before start so a second caller arriving during the first suspension finds this
        // flight.
        refreshFor = current
        refreshFlight = deferred
        deferred.start()
        try {
            deferred.await()
        } finally {
            // Cleared only if this flight finished and is still the recorded one. A caller
            // cancelled while awaiting leaves it recorded so others can still join.
            if (refreshFlight === deferred && deferred.isCompleted) {
                refreshFlight = null
                refreshFor = null
            }
        }
    }

    /**
     * A second call while busy is dropped. The block runs in the view model's scope, not the
     * caller's, and exceptions other than the two caught here are not handled.
     */
    fun perform(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        message = null
        scope.launch {
            try {
                block()
            } catch (exception: AccessLabException) {
                // With cloud consent, any AccessLabException ends the attempt; without it, only
                // registration_pending and the codes below do.
                if (client.usesCloudConsent || exception.code == "registration_pending") {
                    attempt = null
                }
                // These codes end the attempt in either consent mode.
                if (exception.code in setOf("invalid_security_code", "shared_registration_unavailable")) {
                    attempt = null
                }
                // With cloud consent, these codes also end the attempt.
                if (client.usesCloudConsent && exception.code in setOf(
                        "invalid_credentials", "invalid_request", "registration_consent_conflict",
                        "legal_update_required", "registration_profile_conflict"
                    )
                ) {
                    attempt = null
                }
                // For example, username_unavailable with status 409 and retryable false ends the
                // attempt, while the same code marked retryable keeps it unless a rule above
                // applies.
                val permanentProfileOrSelection = !exception.retryable && exception.status in 400..499 && exception.code in setOf(
                    "username_unavailable", "code_unavailable", "feature_disabled", "invalid_request"
                )
                if (permanentProfileOrSelection) attempt = null
                // Each known code maps to a fixed message, and any other code gets the general
                // fallback.
                message = when (exception.code) {
                    "code_not_found" -> "\u6ce8\u518c\u7801\u4e0d\u6b63\u786e\uff0c\u8bf7\u6838\u5bf9\u540e\u91cd\u8bd5"
                    "code_invalid" -> "\u6ce8\u518c\u7801\u4e0d\u6b63\u786e\uff0c\u8bf7\u6838\u5bf9\u540e\u91cd\u8bd5"
                    "code_unavailable" -> "\u6ce8\u518c\u7801\u4e0d\u53ef\u7528"
                    "feature_disabled" -> "\u8be5\u6ce8\u518c\u7801\u7c7b\u578b\u6682\u4e0d\u652f\u6301"
                    "invalid_security_code" -> "\u8bf7\u68c0\u67e5\u8d26\u53f7\u5b89\u5168\u7801"
                    "username_unavailable" -> "\u7528\u6237\u540d\u5df2\u88ab\u4f7f\u7528"
                    "legal_update_required" -> "\u534f\u8bae\u5c1a\u672a\u53d1\u5e03\u6216\u7248\u672c\u5df2\u66f4\u65b0\uff0c\u8bf7\u6682\u65f6\u6d4f\u89c8\u516c\u5f00\u5185\u5bb9"
                    "rate_limited" -> "\u64cd\u4f5c\u8fc7\u4e8e\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                    "otp_invalid_or_expired" ->
                        "\u9a8c\u8bc1\u7801\u65e0\u6548\u6216\u5df2\u8fc7\u671f"
                    "idempotency_conflict" ->
                        "\u6ce8\u518c\u8bf7\u6c42\u4e0d\u4e00\u81f4\uff0c\u8bf7\u8054\u7cfb\u6d4b\u8bd5\u7ba1\u7406\u5458"
                    "consent_conflict" ->
                        "\u534f\u8bae\u9009\u62e9\u5df2\u53d1\u751f\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6\u5e76\u786e\u8ba4\uff0c\u672a\u81ea\u52a8\u8986\u76d6"
                    "consent_unavailable" ->
                        "\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4\u534f\u8bae\u9009\u62e9\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff1b\u8bc4\u4f30\u3001\u8bad\u7ec3\u548c\u540c\u6b65\u6682\u4e0d\u53ef\u7528"
                    "code_expired" -> "\u6ce8\u518c\u7801\u5df2\u8fc7\u671f\uff0c\u8bf7\u8054\u7cfb\u53d1\u653e\u65b9"
                    "code_used" -> "\u6ce8\u518c\u7801\u5df2\u4f7f\u7528\uff1b\u5982\u5df2\u521b\u5efa\u8d26\u53f7\uff0c\u8bf7\u4f7f\u7528\u539f\u8d26\u53f7\u767b\u5f55"
                    "code_revoked" -> "\u6ce8\u518c\u7801\u5df2\u64a4\u9500\uff0c\u8bf7\u8054\u7cfb\u53d1\u653e\u65b9"
                    "invalid_credentials" -> "\u7528\u6237\u540d\u6216\u5bc6\u7801\u4e0d\u6b63\u786e"
                    "code_reserved" -> "\u6ce8\u518c\u7801\u6b63\u5728\u5904\u7406\uff0c\u8bf7\u4f7f\u7528\u539f\u8bf7\u6c42\u91cd\u8bd5"
                    "registration_incomplete" ->
                        "\u6ce8\u518c\u5c1a\u672a\u5b8c\u6210\uff0c\u8bf7\u5728\u6ce8\u518c\u7801\u6ce8\u518c\u9875\u4f7f\u7528\u539f\u7528\u6237\u540d\u3001\u5bc6\u7801\u548c\u8d44\u6599\u7ee7\u7eed"
                    "shared_contract_unavailable" -> "\u6ce8\u518c\u670d\u52a1\u6682\u672a\u5c31\u7eea\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u6216\u4f7f\u7528\u5df2\u6709\u8d26\u53f7\u767b\u5f55"
                    "shared_registration_unavailable" -> "\u5171\u4eab\u6ce8\u518c\u670d\u52a1\u5c1a\u672a\u63a5\u5165\uff0c\u8bf7\u6682\u7528\u5df2\u6709\u8d26\u53f7\u767b\u5f55"
                    "family_code_unbound" -> "\u8be5\u6ce8\u518c\u7801\u5c1a\u672a\u5b8c\u6210\u7ed1\u5b9a\uff0c\u8bf7\u8054\u7cfb\u53d1\u653e\u65b9"
                    "session_refresh_uncertain" ->
                        "\u767b\u5f55\u72b6\u6001\u5f85\u786e\u8ba4\uff0c\u8bf7\u9000\u51fa\u540e\u91cd\u65b0\u767b\u5f55"
                    "registration_recovery_unavailable" ->
                        "\u65e0\u6cd5\u4fdd\u5b58\u6216\u8bfb\u53d6\u6ce8\u518c\u8fdb\u5ea6\uff0c\u672a\u7ee7\u7eed\u63d0\u4ea4\uff1b\u8bf7\u4fdd\u7559\u5e94\u7528\u8d44\u6599\u5e76\u8054\u7cfb\u7ba1\u7406\u5458"
                    "activation_receipt_conflict" ->
                        "\u6ce8\u518c\u6388\u6743\u9700\u7ba1\u7406\u5458\u6838\u5bf9\uff0c\u5df2\u505c\u6b62\u91cd\u590d\u6fc0\u6d3b\uff0c\u8bf7\u52ff\u66f4\u6362\u6ce8\u518c\u7801\u91cd\u65b0\u6ce8\u518c"
                    "registration_authority_denied" ->
                        "\u6ce8\u518c\u6388\u6743\u9700\u7ba1\u7406\u5458\u6838\u5bf9\uff0c\u5df2\u505c\u6b62\u91cd\u590d\u6fc0\u6d3b\uff0c\u8bf7\u52ff\u66f4\u6362\u6ce8\u518c\u7801\u91cd\u65b0\u6ce8\u518c"
                    "registration_identity_unconfirmed" ->
                        "\u670d\u52a1\u7aef\u672a\u8fd4\u56de\u6ce8\u518c\u767b\u5f55\u51ed\u636e\u3002\u8bf7\u6838\u5bf9\u8d44\u6599\u540e\u91cd\u8bd5\uff1b\u5982\u8d26\u53f7\u5df2\u6ce8\u518c\uff0c\u8bf7\u4f7f\u7528\u767b\u5f55\u5165\u53e3\u3002"
                    "registration_identity_conflict" ->
                        "\u8d26\u53f7\u8d44\u6599\u4e0d\u4e00\u81f4\uff0c\u672a\u8986\u76d6\u539f\u8d44\u6599\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6838\u5bf9"
                    "registration_consent_conflict" ->
                        "\u534f\u8bae\u9009\u62e9\u4e0d\u4e00\u81f4\uff0c\u8bf7\u5148\u767b\u5f55\u539f\u8d26\u53f7\u6838\u5bf9\uff0c\u518d\u4f7f\u7528\u539f\u6ce8\u518c\u7801\u7ee7\u7eed"
                    "registration_profile_missing" ->
                        "\u6ce8\u518c\u5c1a\u672a\u5b8c\u6210\uff0c\u8bf7\u5728\u6ce8\u518c\u7801\u6ce8\u518c\u9875\u4f7f\u7528\u539f\u7528\u6237\u540d\u3001\u5bc6\u7801\u548c\u8d44\u6599\u7ee7\u7eed"
                    "registration_profile_conflict" ->
                        "\u8d26\u53f7\u8d44\u6599\u4e0d\u4e00\u81f4\uff0c\u672a\u8986\u76d6\u539f\u8d44\u6599\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u6838\u5bf9"
                    "registration_manual_review" ->
                        "\u6ce8\u518c\u6388\u6743\u9700\u7ba1\u7406\u5458\u6838\u5bf9\uff0c\u5df2\u505c\u6b62\u91cd\u590d\u6fc0\u6d3b\uff0c\u8bf7\u52ff\u66f4\u6362\u6ce8\u518c\u7801\u91cd\u65b0\u6ce8\u518c"
                    "registration_pending" ->
                        "\u672c\u6b21\u63d0\u4ea4\u7684\u7528\u6237\u540d\u6216\u6ce8\u518c\u7801\u4e0e\u672c\u673a\u4fdd\u5b58\u7684\u6ce8\u518c\u8fdb\u5ea6\u4e0d\u4e00\u81f4\uff0c\u5df2\u6062\u590d\u7f16\u8f91\u3002\u8bf7\u6838\u5bf9\u8d44\u6599\uff1b\u82e5\u8fd9\u662f\u9996\u6b21\u6ce8\u518c\uff0c\u8bf7\u8054\u7cfb\u652f\u6301\u4eba\u5458\u5904\u7406\u3002"
                    else -> "\u6682\u65f6\u65e0\u6cd5\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5"
                }
            } catch (_: IOException) {
                // Without cloud consent, a connection failure keeps the attempt.
                if (client.usesCloudConsent) attempt = null
                message = "\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"
            } finally {
                // busy is reset on every outcome, so a failed action does not lock the screen.
                busy = false
            }
        }
    }

    /**
     * Ignored while busy, so the perform below is not skipped for that reason. Local state is
     * cleared and the callback runs before the server logout starts.
     */
    fun signOut(onSignedOut: () -> Unit) {
        if (busy) return
        val session = registration?.session
        publishSyncIdentity(null)
        registration = null
        uncertainRefresh = null
        savedConsent = null
        pendingConsentWrite = null
        clearForm()
        onSignedOut()
        // Revoke the session on the server as well.
        session?.let { activeSession ->
            pendingLogout = activeSession
            // A failed logout leaves pendingLogout set and shows the error message through
            // perform.
            perform {
                try {
                    withContext(Dispatchers.IO) { client.logout(activeSession) }
                } catch (exception: AccessLabException) {
                    // A 401 for a missing, expired or revoked session counts as signed out; other failures keep the logout pending.
                    val alreadyDead = exception.status == 401 &&
                        exception.code in setOf("session_required", "session_expired", "session_revoked")
                    if (!alreadyDead) throw exception
                }
                // Cleared only if no later sign-out has recorded a different session meanwhile.
                if (pendingLogout === activeSession) pendingLogout = null
            }
        }
    }

    /**
     * Resets only the input form, path and login mode. Registration, consent state and message are
     * left as they are.
     */
    private fun clearForm() {
        challenge = null
        verification = null
        preview = null
        attempt = null
        phone = ""
        otp = ""
        username = ""
        displayName = ""
        password = ""
        confirmPassword = ""
        securityCode = ""
        code = ""
        age = ""
        gender = ""
        educationYears = ""
        consent = false
        loginMode = !client.phoneRegistrationEnabled
        privacyConsent = false
        sensitiveConsent = false
        path = if (client.phoneRegistrationEnabled) 0 else 1
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the rest. Main.immediate runs launched
     * work at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * The identity is withdrawn first so readers of currentSyncSession stop getting a session.
     * Cancelling the scope also stops any running refresh or logout.
     */
    override fun onCleared() {
        publishSyncIdentity(null)
        scope.cancel()
        registration = null
        clearForm()
        uncertainRefresh = null
        pendingLogout = null
        refreshFor = null
        refreshFlight = null
        savedConsent = null
        pendingConsentWrite = null
    }

}
