/*
 * Keeps one account's balance background, practice history and restored plan contexts in Compose
 * state, and loads or saves them through the background and practice stores. Every load and save
 * captures the account generation, then queues behind the storage mutex on the view model's own
 * scope. Results are published only if the same account is still active afterwards. Optional
 * automatic sync is attached once through configureSync and is requested again after each save.
 * plan and context derive a weekly plan only while data is readable, not loading, free of restore
 * conflict and not waiting on a pending assessment.
 */
package com.ixtario.app.onboarding

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import com.ixtario.app.records.OrderedPracticeSyncStore
import com.ixtario.app.records.PracticeAutoSync
import com.ixtario.app.records.PracticeContextTransport
import com.ixtario.app.records.PracticeResult
import com.ixtario.app.records.PracticeRestoreStore
import com.ixtario.app.records.PracticeStore
import com.ixtario.app.records.PracticeSyncStore
import com.ixtario.app.records.RecordSyncBatch
import com.ixtario.app.records.RecordTransport
import com.ixtario.app.records.RestoredPracticeContext
import com.ixtario.app.records.RoomPracticeStore
import com.ixtario.app.records.SyncDecision
import com.ixtario.app.records.SyncSession
import com.ixtario.app.records.validatedRemoteContext
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PracticeViewModel(
    application: Application,
    internal val backgrounds: BackgroundStore,
    internal val records: PracticeStore,
) : AndroidViewModel(application) {
    /**
     * Builds Room-backed stores from the application, for use when no stores are injected.
     */
    constructor(application: Application) :
        this(application, RoomBackgroundStore(application), RoomPracticeStore(application))

    private val job = SupervisorJob()
    /**
     * SupervisorJob keeps one failed load or save from cancelling the others. Main.immediate keeps
     * every Compose state write on the main thread.
     */
    private val scope = CoroutineScope(job + Dispatchers.Main.immediate)
    /**
     * Serialises loads, saves and appends, so a read never interleaves with a write for the same
     * account.
     */
    internal val storage = Mutex()
    internal var autoSync: PracticeAutoSync? = null
    var background by mutableStateOf<BackgroundSnapshot?>(null)
        private set
    private var restoring by mutableStateOf(false)
    internal var restoreConflict by mutableStateOf(false)
    private var restoredContexts by mutableStateOf<List<RestoredPracticeContext>>(emptyList())
    /**
     * A user key here means a decisive assessment is outstanding; while present, plan and context
     * offer no plan. The value is a revision, so only the save that captured it may clear it.
     */
    internal val pendingAssessments = mutableStateMapOf<String, Long>()
    private var pendingRevision = 0L
    private var account: String? = null
    // Bumped on every account switch so work started for a previous account is discarded.
    private var generation = 0L
    /**
     * Each load takes a new id; only the load holding the latest id may publish results or clear
     * loading.
     */
    internal var loadRequest = 0L
    /**
     * Highest background version published per user, checked by publishBackground so state never
     * moves backwards.
     */
    private val backgroundRevisions = mutableMapOf<String, Long>()
    /**
     * True only after a successful load for the current account; a read failure or a failed
     * non-decisive save clears it.
     */
    internal var readable by mutableStateOf(false)
    var history by mutableStateOf<List<PracticeResult>>(emptyList())
        internal set
    var loading by mutableStateOf(false)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set
    val syncBusy: Boolean get() = restoring
    internal val lastSyncResult: RecordSyncBatch? get() = autoSync?.lastResult

    fun configureSync(
        currentSession: () -> SyncSession?,
        transport: RecordTransport,
        contextTransport: PracticeContextTransport? = null,
    ) {
        // Configures sync only once, and only when the practice store can sync; later calls change
        // nothing.
        if (autoSync != null) return
        val syncStore = records as? PracticeSyncStore ?: return
        // With a context transport, records are synced through an ordered store that also carries
        // backgrounds and plan contexts.
        val sync = if (contextTransport == null) syncStore else OrderedPracticeSyncStore(backgrounds, syncStore, contextTransport)
        autoSync = PracticeAutoSync(scope, sync, currentSession, transport, coordinate = { work ->
            restoring = contextTransport != null
            try {
                withContext(Dispatchers.IO) { work() }
            } finally {
                restoring = false
            }
        }) { session, batch ->
            if (contextTransport != null && account == session.userId) {
                load(session.userId, true)
                // CONFLICT or PROTOCOL_ERROR blocks plans and shows the conflict message. Any
                // other non-null stop shows a retry message, and a null stop leaves error as the
                // reload set it.
                restoreConflict = batch.stoppedBy in setOf(SyncDecision.CONFLICT, SyncDecision.PROTOCOL_ERROR)
                if (restoreConflict) {
                    error = "云端与本机资料存在冲突，未覆盖原记录，请重试或联系支持。"
                } else if (batch.stoppedBy != null) {
                    error = "云端资料同步尚未完成，本机记录已保留，请稍后重试。"
                }
            }
        }
    }

    /**
     * Returns Unit when sync was never configured.
     */
    fun requestSync(userId: String) = autoSync?.request(userId) ?: Unit

    /**
     * Waits until the sync queue is idle, so callers can rely on the request having been
     * attempted.
     */
    suspend fun syncNow(userId: String) {
        autoSync?.request(userId)
        autoSync?.awaitIdle()
    }

    suspend fun load(userId: String?, quiet: Boolean = false) = withContext(Dispatchers.Main.immediate) {
        // A new account, including null, drops all published state before anything else runs.
        if (account != userId) {
            generation += 1
            account = userId
            background = null
            history = emptyList()
            restoredContexts = emptyList()
            restoreConflict = false
            readable = false
        }
        val owner = generation
        // Any earlier load still queued or running becomes stale and discards its results.
        val requestId = ++loadRequest
        error = null
        if (userId == null) {
            loading = false
            return@withContext
        }
        // Example: quiet=true with readable=true leaves loading false, so the screen keeps showing
        // data during the refresh; quiet=true with readable=false still shows loading.
        loading = !quiet || !readable
        // Runs on the view model's scope, so cancelling the caller stops only its await, not the
        // storage work.
        scope.async {
            storage.withLock {
                // Checked again under the lock, because another account switch or load may have
                // happened while this one waited.
                if (!isCurrent(userId, owner) || requestId != loadRequest) return@withLock
                try {
                    val (loadedBackground, loadedHistory, remote) = withContext(Dispatchers.IO) {
                        val loadedBackground = backgrounds.load(userId)
                        val loadedHistory = records.load(userId)
                        val remote = (records as? PracticeRestoreStore)?.contexts(userId).orEmpty()
                            .map { validatedRemoteContext(it, loadedBackground) }
                        Triple(loadedBackground, loadedHistory, remote)
                    }
                    // Rechecked after IO, since the account or request may have changed during the
                    // reads.
                    if (isCurrent(userId, owner) && requestId == loadRequest) {
                        check(loadedHistory.none { it.userId != userId }) { "History account mismatch" }
                        publishBackground(userId, loadedBackground)
                        history = loadedHistory
                        restoredContexts = remote
                        readable = true
                        error = null
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Exception) {
                    if (isCurrent(userId, owner) && requestId == loadRequest) {
                        readable = false
                        error = "本机资料读取失败，请重试；不会跳过评估。"
                    }
                } finally {
                    // A superseded load leaves loading alone; the newer load clears it.
                    if (isCurrent(userId, owner) && requestId == loadRequest) loading = false
                }
            }
        }.await()
    }

    fun invalidatePendingAssessment(userId: String) {
        // A new revision makes any in-flight save that captured an older one leave the pending
        // entry in place.
        if (account == userId) pendingAssessments[userId] = ++pendingRevision
    }

    suspend fun saveAssessment(userId: String, result: BalanceAssessmentResult): BackgroundSnapshot =
        withContext(Dispatchers.Main.immediate) {
            val owner = generation
            requireCurrent(userId, owner)
            // Interrupted and incomplete results are stored but do not mark or clear a pending
            // assessment.
            val decisive = result.phase != BalanceAssessmentPhase.INTERRUPTED &&
                result.phase != BalanceAssessmentPhase.INCOMPLETE
            if (decisive) invalidatePendingAssessment(userId)
            // Example: the save captures revision 3; if another invalidation moves it to 4 before
            // the append finishes, the entry stays.
            val pendingRevision = pendingAssessments[userId]
            scope.async {
                storage.withLock {
                    try {
                        requireCurrent(userId, owner)
                        // Appending requires a background already loaded for this user.
                        check(background?.userId == userId) { "Load background before saving" }
                        val saved = withContext(Dispatchers.IO) { backgrounds.append(userId, result) }
                        requireCurrent(userId, owner)
                        publishBackground(userId, saved)
                        if (decisive && pendingAssessments[userId] == pendingRevision) {
                            pendingAssessments.remove(userId)
                        }
                        // A read failure message stays visible until a successful load, even when
                        // this save succeeds.
                        if (readable) error = null
                        autoSync?.request(userId)
                        saved
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (failure: Exception) {
                        if (isCurrent(userId, owner)) {
                            // Only a non-decisive save failure clears readable. A decisive one
                            // keeps its pending entry, which already blocks the plan.
                            if (!decisive) readable = false
                            error = "评估记录未能保存，请重试；训练暂不可用。"
                        }
                        throw failure
                    }
                }
            }.await()
        }

    /**
     * Saves in the background; any failure has already been turned into the error message by
     * saveAssessment.
     */
    fun interrupted(userId: String, result: BalanceAssessmentResult) {
        scope.launch {
            try {
                saveAssessment(userId, result)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (ignored: Exception) {
            }
        }
    }

    fun plan(today: LocalDate): WeeklyTrainingPlan? {
        if (!readable || loading || restoreConflict || account?.let { it in pendingAssessments } == true) return null
        val saved = background ?: return null
        // The stored background must match the active account and still hold a current assessment
        // for today.
        if (saved.userId != account || !saved.assessmentCurrent(today)) return null
        return currentPlan(saved, today)
    }

    fun context(identity: EntryContext, today: LocalDate): EntryContext {
        // Background and plan are stripped first, so they are only ever returned after every check
        // passes.
        val asserted = identity.copy(background = null, plan = null)
        if (!readable || loading || restoreConflict || account?.let { it in pendingAssessments } == true) return asserted
        val saved = background ?: return asserted
        if (saved.userId != identity.userId || saved.userId != account) return asserted
        val assessed = saved.assessmentCurrent(today)
        val selected = plan(today)
        return identity.copy(
            background = BackgroundSummary(saved.userId, saved.effectiveVersion(), assessed),
            plan = selected?.let { PlanSummary(saved.userId, saved.effectiveVersion(), PlanStatus.READY, true) },
        )
    }

    suspend fun savePractice(result: PracticeResult) = withContext(Dispatchers.Main.immediate) {
        val owner = generation
        requireCurrent(result.userId, owner)
        scope.async {
            storage.withLock {
                try {
                    requireCurrent(result.userId, owner)
                    // The practice must be recorded against the currently published background
                    // version.
                    check(background?.effectiveVersion() == result.backgroundVersion) { "Check failed." }
                    val replay = withContext(Dispatchers.IO) {
                        // Saves and then reloads, so history shows what the store actually holds
                        // rather than the input.
                        records.save(result)
                        records.load(result.userId)
                    }
                    requireCurrent(result.userId, owner)
                    // History is published only if every reloaded entry belongs to the result's
                    // user.
                    check(replay.none { it.userId != result.userId }) { "History account mismatch" }
                    history = replay
                    error = null
                    autoSync?.request(result.userId)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Exception) {
                    if (isCurrent(result.userId, owner)) {
                        error = "训练记录未能确认保存，请重试。"
                    }
                    throw failure
                }
            }
        }.await()
    }

    internal fun isCurrent(userId: String, owner: Long) = account == userId && generation == owner

    internal fun requireCurrent(userId: String, owner: Long) {
        // Throws CancellationException, so callers' catch blocks rethrow it instead of reporting a
        // save error.
        if (!isCurrent(userId, owner)) throw CancellationException("Account changed")
    }

    // Refuses snapshots of another account or older than the last one published for this account.
    internal fun publishBackground(userId: String, saved: BackgroundSnapshot) {
        check(saved.userId == userId) { "Background account mismatch" }
        // Example: with version 5 already published, 5 or higher is accepted and 4 fails.
        check(saved.version >= (backgroundRevisions[userId] ?: 0L)) { "Background revision regressed" }
        backgroundRevisions[userId] = saved.version
        background = saved
    }

    private fun currentPlan(saved: BackgroundSnapshot, today: LocalDate): WeeklyTrainingPlan? {
        // Keeps contexts for the current background version that cover today. The latest start
        // date wins, and on a tie an id starting with "pilot-week-v1-" wins, since true sorts
        // after false.
        val restored = restoredContexts
            .filter { it.backgroundVersion == saved.effectiveVersion() && today in it.plan.days }
            .maxWithOrNull(compareBy<RestoredPracticeContext> { it.plan.startDate }
                .thenBy { it.plan.id.startsWith("pilot-week-v1-") })
        // A restored plan wins; otherwise the alternate plan is kept only while history already refers to it.
        val selected = restored?.plan ?: planFromBackground(saved, today, planVersion = 1)?.takeIf {
                history.any { result -> result.userId == saved.userId &&
                    result.planId == it.id && result.backgroundVersion == saved.effectiveVersion() }
            } ?: planFromBackground(saved, today)
            ?: return null
        // An exercise counts as completed when history holds a matching trace whose start falls on
        // that plan day. The day is taken in the restored context's zone, or the system zone when
        // no restored plan was used.
        val days = selected.days.mapValues { (day, exercises) ->
            exercises.map { exercise -> exercise.copy(completed = history.any { trace ->
                trace.userId == saved.userId && trace.planId == selected.id &&
                    trace.backgroundVersion == saved.effectiveVersion() &&
                    trace.exerciseId == exercise.exerciseId &&
                    Instant.ofEpochMilli(trace.startedAtEpochMs)
                        .atZone(restored?.zone ?: ZoneId.systemDefault()).toLocalDate() == day
            }) }
        }
        return selected.copy(days = days)
    }

    override fun onCleared() {
        // Stores are closed only after the job completes, so cancelled work finishes first.
        // runCatching keeps one close failure from skipping the other.
        job.invokeOnCompletion {
            runCatching { (backgrounds as? AutoCloseable)?.close() }
            runCatching { (records as? AutoCloseable)?.close() }
        }
        job.cancel()
    }
}
