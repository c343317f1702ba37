/*
 * Restores a user's practice data from the server in three paged passes: assessment history is
 * merged into the background store, plan contexts are checked against fields rebuilt from that
 * history and cached, and records are checked against the cached contexts and merged. Between
 * network calls and store writes, the session is compared with the current one, so a replaced
 * session stops the restore with its own decision. Thrown parsing, validation and I/O errors
 * become sync decisions.
 */
package com.ixtario.app.records

import com.ixtario.app.onboarding.BackgroundRestoreStore
import com.ixtario.app.onboarding.BackgroundSnapshot
import com.ixtario.app.onboarding.PlannedExercise
import com.ixtario.app.onboarding.WeeklyTrainingPlan
import com.ixtario.app.training.ExerciseCatalog
import com.ixtario.app.training.ExercisePosture
import java.io.IOException
import java.time.DateTimeException
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Deep structural comparison; numbers compare by numeric value so 1 and 1.0 match.
fun jsonObjectsEqual(a: Any?, b: Any?): Boolean = when {
    // Key sets must be equal, so an extra or missing key on either side fails before any value is
    // compared.
    a is JSONObject && b is JSONObject -> with(a.keys().asSequence().toSet()) {
        this == b.keys().asSequence().toSet() && all { jsonObjectsEqual(a.get(it), b.get(it)) }
    }
    // Arrays must match element by element in the same order.
    a is JSONArray && b is JSONArray -> a.length() == b.length()
        && (0 until a.length()).all { jsonObjectsEqual(a.get(it), b.get(it)) }
    a is Number && b is Number -> a.toDouble() == b.toDouble()
    else -> a == b
}

/**
 * Throws JSONException, IllegalArgumentException or DateTimeException on any malformed or
 * inconsistent input, which restorePractice maps to decisions.
 */
fun validatedRemoteContext(raw: String, history: BackgroundSnapshot): RestoredPracticeContext {
    val json = JSONObject(raw)
    val version = json.getJSONObject("background").getString("version")
    val planJson = json.getJSONObject("plan")
    val planId = planJson.getString("id")
    val zone = ZoneId.of(planJson.getString("zoneId"))
    // The server JSON must equal, in its entirety, the fields rebuilt locally from history, so any
    // extra, missing or altered field is rejected; a null rebuild fails here.
    val locallyDerived = requireNotNull(archivedPlanFields(history, version, planId, zone))
    require(jsonObjectsEqual(json, JSONObject(locallyDerived))) { "Plan basis mismatch" }
    val start = LocalDate.parse(planJson.getString("startDate"))
    val daysJson = planJson.getJSONArray("days")
    val days = buildMap {
        for (day in 0 until daysJson.length()) {
            val item = daysJson.getJSONObject(day)
            val ids = item.getJSONArray("exerciseIds")
            val date = LocalDate.parse(item.getString("date"))
            // Days are keyed by date, so a later entry with the same date replaces an earlier one;
            // ids follow plan-day-slot, e.g. plan p1, day 2, slot 0 gives p1-2-0.
            put(date, (0 until ids.length()).map { slot ->
                val exercise = requireNotNull(ExerciseCatalog.find(ids.getString(slot)))
                PlannedExercise("$planId-$day-$slot", exercise.id, exercise.name,
                    "${exercise.sessionSeconds} 秒 · 以舒适范围为准", false)
            })
        }
    }
    val plan = WeeklyTrainingPlan(planId, history.userId, start, days)
    // Only an outcome of exactly PASS permits every catalog exercise; any other outcome limits the
    // set to seated ones.
    val standing = json.getJSONObject("background").getJSONObject("standing")
        .getString("outcome") == "PASS"
    val permitted = ExerciseCatalog.all
        .filter { standing || it.posture == ExercisePosture.SEATED }
        .map { it.id }.toSet()
    return RestoredPracticeContext(plan, version, zone, permitted)
}

fun restorePractice(
    owner: String, session: SyncSession, currentSession: () -> SyncSession?,
    backgrounds: BackgroundRestoreStore, records: PracticeRestoreStore,
    transport: PracticeContextTransport,
): SyncDecision? {
    // Returns a decision only when the current session differs from the one this restore began
    // with.
    fun changed() = syncSessionChange(session, currentSession())
    fun response(status: Int) = syncDecision(owner, owner, "restore", status, null, null)
    try {
        // History revisions must run 1, 2, 3… with no gaps, counted here across pages.
        var after = 0L
        while (true) {
            changed()?.let { return it }
            val page = transport.history(session.token, after)
            changed()?.let { return it }
            if (page.status != 200) return response(page.status)
            val items = page.items ?: return SyncDecision.PROTOCOL_ERROR
            // With after 50 and 20 items, nextAfter must be 70; an empty page claiming more would
            // loop forever, so it is rejected.
            if (items.size > 50 || page.hasMore == null || page.nextAfter !=
                after + items.size || (items.isEmpty() && page.hasMore)) return SyncDecision.PROTOCOL_ERROR
            items.forEach {
                if (it.revision != ++after) return SyncDecision.PROTOCOL_ERROR
                changed()?.let { change -> return change }
                backgrounds.mergeRemote(owner, it.revision, it.result)
            }
            if (!page.hasMore) break
        }
        // Loaded only after every history page is merged, so plan validation sees the full
        // history.
        val background = backgrounds.load(owner)
        var planAfter = ""
        while (true) {
            changed()?.let { return it }
            val page = transport.plans(session.token, planAfter)
            changed()?.let { return it }
            if (page.status != 200) return response(page.status)
            val items = page.items ?: return SyncDecision.PROTOCOL_ERROR
            if (items.size > 20 || page.hasMore == null ||
                (items.isEmpty() && page.hasMore)) return SyncDecision.PROTOCOL_ERROR
            // The whole page is validated before anything is cached, so a bad item leaves the page
            // unwritten.
            val contexts = items.map { validatedRemoteContext(it, background) }
            var expected = planAfter
            // Plan ids must rise strictly above the cursor in string order; nextAfter must equal
            // the last id, or the cursor itself for an empty page.
            contexts.forEach { require(it.plan.id > expected); expected = it.plan.id }
            if (page.nextAfter != expected) return SyncDecision.PROTOCOL_ERROR
            items.forEachIndexed { index, remote ->
                changed()?.let { return it }
                records.cacheContext(owner, contexts[index].plan.id, remote)
            }
            planAfter = expected
            if (!page.hasMore) break
        }
        // Includes contexts cached on earlier runs, each revalidated against the current
        // background.
        val contexts = records.contexts(owner).map { validatedRemoteContext(it, background) }
            .associateBy { it.plan.id }
        var recordAfter = ""
        while (true) {
            changed()?.let { return it }
            val page = transport.records(session.token, recordAfter)
            changed()?.let { return it }
            if (page.status != 200) return response(page.status)
            val items = page.items ?: return SyncDecision.PROTOCOL_ERROR
            if (items.size > 20 || page.hasMore == null ||
                (items.isEmpty() && page.hasMore)) return SyncDecision.PROTOCOL_ERROR
            val results = items.map { record ->
                require(record.id > recordAfter)
                recordAfter = record.id
                val metadata = requireNotNull(record.metadata) { "Unlinked record" }
                // A record must name a cached plan with the same background version, start on a
                // plan day and use a permitted exercise.
                val context = requireNotNull(contexts[metadata.planId])
                require(context.backgroundVersion == metadata.backgroundVersion)
                // The day is taken in the plan's zone, so 23:30 UTC falls on the next date in a
                // UTC+8 zone.
                val date = record.startedAt.atZone(context.zone).toLocalDate()
                require(date in context.plan.days)
                require(record.exerciseId in context.permittedExerciseIds)
                PracticeResult(record.id, owner, record.exerciseId, metadata.backgroundVersion,
                    metadata.planId, record.startedAt.toEpochMilli(), record.endedAt.toEpochMilli(),
                    record.validSamples, metadata.reps, metadata.metrics)
            }
            if (page.nextAfter != recordAfter) return SyncDecision.PROTOCOL_ERROR
            // Results are merged only after the whole page has passed validation.
            results.forEach { changed()?.let { change -> return change }
                records.mergeRemote(it) }
            // Null means the restore finished with no decision to report.
            if (!page.hasMore) return null
        }
    } catch (e: IOException) {
        // A session change takes precedence over the error's own decision in every handler; I/O
        // failures are retried.
        return changed() ?: SyncDecision.RETRY
    } catch (e: JSONException) {
        return changed() ?: SyncDecision.PROTOCOL_ERROR
    } catch (e: IllegalStateException) {
        // IllegalStateException maps to a conflict, while argument, JSON and date errors map to
        // protocol errors.
        return changed() ?: SyncDecision.CONFLICT
    } catch (e: IllegalArgumentException) {
        return changed() ?: SyncDecision.PROTOCOL_ERROR
    } catch (e: DateTimeException) {
        return changed() ?: SyncDecision.PROTOCOL_ERROR
    }
}
