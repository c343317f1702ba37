/*
 * Tracks one guided exercise from a published catalog. It picks that exercise's card, runs an
 * ExerciseSession on it, and builds a GuidedReceipt once the session reports finished guided time.
 * The receipt records the catalog revision and the card version.
 */
package com.ixtario.app.records

import com.ixtario.app.training.ActionCard
import com.ixtario.app.training.ExerciseSession
import com.ixtario.app.training.PublishedCatalog
import java.time.Instant
import java.util.UUID

class PublishedGuidedRun(pack: PublishedCatalog, exerciseId: String, private val startedAt: Instant) {
    val session: ExerciseSession
    private val revision = pack.revision
    /**
     * `single` throws if the catalog has no card for this exercise or has more than one.
     */
    private val card = pack.actions.single { it.ref.id == exerciseId }
    private var receipt: GuidedReceipt? = null

    init {
        session = ExerciseSession(card.exercise)
    }

    fun completion(endedAt: Instant): GuidedReceipt? {
        // The first receipt is cached, so later calls return it unchanged and ignore their own
        // endedAt.
        receipt?.let {
            return it
        }
        // While the session has no finished guided time, the result is null and nothing is cached,
        // so a later call can still succeed.
        val guidedMs = session.finishedGuidedMs ?: return null
        return GuidedReceipt(
            UUID.randomUUID().toString(),
            card.ref.id,
            card.ref.version,
            revision,
            startedAt,
            endedAt,
            guidedMs,
        ).also { receipt = it }
    }
}
