/*
 * Wraps another PracticeSyncStore so that its record uploads run only after several earlier steps:
 * optional background restore, a check of the server's assessment history against the local
 * snapshot, upload of missing assessments, and posting of the plans that records refer to. Before
 * and after each network call, changed() compares the current session with the one captured at the
 * start. Any non-SYNCED decision ends the run as a zero-count batch. Both plan paths share one
 * uploadedPlans set for the whole run.
 */
package com.ixtario.app.records

import com.ixtario.app.onboarding.BackgroundRestoreStore
import com.ixtario.app.onboarding.BackgroundStore
import com.ixtario.app.onboarding.effectiveVersion
import com.ixtario.app.onboarding.planFromBackground
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId

internal class OrderedPracticeSyncStore(
    private val backgrounds: BackgroundStore,
    private val records: PracticeSyncStore,
    private val context: PracticeContextTransport,
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val today: (ZoneId) -> LocalDate = { LocalDate.now(it) },
) : PracticeSyncStore {
    /** Runs background restore, assessment ordering, starting-context ordering, then the record queue in account scope. */
    override fun syncPending(
        ownerId: String,
        currentSession: () -> SyncSession?,
        transport: RecordTransport,
    ): RecordSyncBatch {
        // A missing session, a session for another user, or a blank token stops the run before any
        // network call.
        val original = currentSession() ?: return stopped(SyncDecision.AUTH_REQUIRED)
        if (original.userId != ownerId) return stopped(SyncDecision.ACCOUNT_CHANGED)
        if (original.token.isBlank()) return stopped(SyncDecision.AUTH_REQUIRED)
        // Returns null while the session still matches the original, otherwise the decision to
        // stop with.
        fun changed() = syncSessionChange(original, currentSession())
        return try {
            (backgrounds as? BackgroundRestoreStore)
                ?.takeIf { records is PracticeRestoreStore }
                ?.let { backgrounds ->
                    restorePractice(ownerId, original, currentSession, backgrounds, records as PracticeRestoreStore, context)?.let { return stopped(it) }
                }
            val snapshot = backgrounds.load(ownerId).takeIf { it.userId == ownerId } ?: return stopped(SyncDecision.PROTOCOL_ERROR)
            // Counts the confirmed server revisions and acts as the paging cursor; revision n sits
            // at attempts[n - 1].
            var synced = 0L
            while (true) {
                changed()?.let { return stopped(it) }
                val page = context.history(original.token, synced)
                changed()?.let { return stopped(it) }
                if (page.status != 200) return stopped(syncDecision(ownerId, ownerId, "history", page.status, null, null))
                val items = page.items ?: return stopped(SyncDecision.PROTOCOL_ERROR)
                val hasMore = page.hasMore
                // Each page may hold at most 50 items and must state hasMore. nextAfter must equal
                // the cursor plus the item count: a cursor of 50 with 20 items needs 70. An empty
                // page may not claim more.
                if (items.size > 50 || hasMore == null || page.nextAfter != synced + items.size || (items.isEmpty() && hasMore)) return stopped(SyncDecision.PROTOCOL_ERROR)
                for (item in items) {
                    if (item.revision != synced + 1) return stopped(SyncDecision.PROTOCOL_ERROR)
                    // The revision test runs first, so attempts is only indexed below
                    // snapshot.version.
                    if (item.revision > snapshot.version || snapshot.attempts[synced.toInt()].canonicalZeros() != item.result.canonicalZeros()) return stopped(SyncDecision.CONFLICT)
                    synced++
                }
                if (!hasMore) break
            }
            // At most 20 assessments are uploaded per run.
            val batchEnd = minOf(snapshot.version, synced + 20)
            while (synced < batchEnd) {
                changed()?.let { return stopped(it) }
                val revision = synced + 1
                val response = context.assessment(original.token, revision, snapshot.attempts[synced.toInt()])
                changed()?.let { return stopped(it) }
                val decision = syncDecision(ownerId, ownerId, revision.toString(), response.status, response.id, response.result)
                if (decision != SyncDecision.SYNCED) return stopped(decision)
                synced = revision
            }
            // While assessments remain, the run ends here with a null decision, and plans and
            // records wait for a later run.
            if (synced < snapshot.version) return RecordSyncBatch(0, 0, null, true)

            val zone = zone()
            val uploadedPlans = LinkedHashSet<String>()
            // Makes sure a plan exists on the server and caches only the ids that succeed, so a
            // plan that fails can be tried again later in the run.
            fun ensurePlan(backgroundVersion: String, planId: String): SyncDecision {
                changed()?.let { return it }
                if (planId in uploadedPlans) return SyncDecision.SYNCED
                val restore = records as? PracticeRestoreStore
                // A plan already among the remote contexts counts as uploaded without posting it.
                if (restore != null && restore.contexts(ownerId).any { validatedRemoteContext(it, snapshot).plan.id == planId }) {
                    uploadedPlans += planId
                    return SyncDecision.SYNCED
                }
                val fields = archivedPlanFields(snapshot, backgroundVersion, planId, zone) ?: return SyncDecision.CONFLICT
                val response = context.plan(original.token, fields)
                changed()?.let { return it }
                return syncDecision(ownerId, ownerId, planId, response.status, response.id, response.result)
                    .also { if (it == SyncDecision.SYNCED) uploadedPlans += planId }
            }
            // If a local plan exists for today, a remote plan for the current background version
            // that covers today takes precedence, and the chosen id must be on the server before
            // records sync.
            planFromBackground(snapshot, today(zone), zone)?.let { local ->
                val remote = (records as? PracticeRestoreStore)?.contexts(ownerId)
                    ?.map { validatedRemoteContext(it, snapshot) }
                    ?.firstOrNull { it.backgroundVersion == snapshot.effectiveVersion() && it.plan.days.containsKey(today(zone)) }
                val decision = ensurePlan(snapshot.effectiveVersion(), remote?.plan?.id ?: local.id)
                if (decision != SyncDecision.SYNCED) return stopped(decision)
            }
            changed()?.let { return stopped(it) }
            records.syncPending(ownerId, currentSession, object : RecordTransport {
                override fun post(token: String, fields: Map<String, Any>): SyncResponse {
                    val planId = fields["planId"] as? String
                    val version = fields["backgroundVersion"] as? String
                    // A record must carry both planId and backgroundVersion or neither; a record
                    // with only one of them is a PROTOCOL_ERROR.
                    val decision = changed() ?: when {
                        planId == null && version == null -> SyncDecision.SYNCED
                        planId != null && version != null -> ensurePlan(version, planId)
                        else -> SyncDecision.PROTOCOL_ERROR
                    }
                    // The session is checked again after ensurePlan, because a plan upload may
                    // have taken time.
                    return if (decision == SyncDecision.SYNCED) changed()?.let { rejection(it) } ?: transport.post(token, fields) else rejection(decision)
                }
            })
        } catch (e: IOException) {
            // A session change takes precedence over RETRY.
            stopped(changed() ?: SyncDecision.RETRY)
        }
    }

    // Turns a decision back into a status for the wrapped store. Decisions not listed, such as
    // SYNCED, give 200.
    private fun rejection(decision: SyncDecision) = SyncResponse(when (decision) {
        SyncDecision.RETRY -> 503
        SyncDecision.AUTH_REQUIRED, SyncDecision.ACCOUNT_CHANGED -> 401
        SyncDecision.ACCESS_DENIED -> 403
        SyncDecision.CONFLICT -> 409
        SyncDecision.REJECTED -> 422
        else -> 200
    }, null, null)

    private fun stopped(decision: SyncDecision) = RecordSyncBatch(0, 0, decision)
}
