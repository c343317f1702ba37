package com.ixtario.app.records

import com.ixtario.app.onboarding.BackgroundSnapshot
import com.ixtario.app.onboarding.BalanceAssessmentResult
import com.ixtario.app.onboarding.appendBackground
import com.ixtario.app.onboarding.effectiveVersion
import com.ixtario.app.onboarding.emptyBackground
import com.ixtario.app.onboarding.planFromBackground
import java.time.LocalDate
import java.time.ZoneId

/**
 * linkedMapOf keeps the keys in this fixed order.
 */
fun BalanceAssessmentResult.syncFields(): Map<String, Any?> = linkedMapOf<String, Any?>(
    "posture" to posture.name,
    "outcome" to outcome.name,
    "phase" to phase.name,
    "durationMs" to durationMs,
    "coverage" to coverage,
    "meanProjectionDegrees" to meanProjectionDegrees,
    "standardDeviationDegrees" to standardDeviationDegrees,
    "rangeDegrees" to rangeDegrees,
    "maxGapMs" to maxGapMs,
    "classifierVersion" to classifierVersion,
    "capturedAtEpochMs" to capturedAtEpochMs,
    "conditionsConfirmed" to conditionsConfirmed,
)

/** Replaces -0.0 with 0.0 in the numeric measurement fields. */
fun BalanceAssessmentResult.canonicalZeros(): BalanceAssessmentResult = copy(
    coverage = if (coverage == 0.0) 0.0 else coverage,
    meanProjectionDegrees = meanProjectionDegrees?.let { if (it == 0.0) 0.0 else it },
    standardDeviationDegrees = standardDeviationDegrees?.let { if (it == 0.0) 0.0 else it },
    rangeDegrees = rangeDegrees?.let { if (it == 0.0) 0.0 else it },
)

/**
 * Archived-plan fields: replays the first attempts counted by [version] and
 * rebuilds the plan for the date anchored in [planId]. Null when the version is
 * malformed, the count exceeds the history, the id has no known schema prefix
 * or date, or the replay yields a different version or plan id.
 */
fun archivedPlanFields(
    history: BackgroundSnapshot,
    version: String,
    planId: String,
    zone: ZoneId,
): Map<String, Any>? {
    // Version is "b<n>-<count>": both parts are positive and have at most nine digits, so toInt
    // cannot overflow. For example, "b3-2" gives a count of 2.
    val match = Regex("""^b([1-9]\d{0,8})-([1-9]\d{0,8})$""").matchEntire(version)
        ?: return null
    val count = match.groupValues[2].toInt()
    // Asking to replay more attempts than the history holds yields null.
    if (count > history.attempts.size) return null
    // The id prefix selects the plan schema; the rest of the id is the anchor date.
    val schema: Int
    val datePart: String
    when {
        // The prefix includes the full version, so a plan id is matched only against the version
        // it was built from.
        planId.startsWith("pilot-week-v1-$version-") -> {
            schema = 1
            datePart = planId.removePrefix("pilot-week-v1-$version-")
        }
        planId.startsWith("pilot-week-v2-$version-") -> {
            schema = 2
            datePart = planId.removePrefix("pilot-week-v2-$version-")
        }
        else -> return null
    }
    val anchor = try {
        // Expects ISO yyyy-MM-dd. Any other text, including trailing characters, throws and yields
        // null.
        LocalDate.parse(datePart)
    } catch (e: Exception) {
        return null
    }
    var replay = emptyBackground(history.userId)
    // Only the first count attempts are replayed, in history order.
    history.attempts.take(count).forEach { replay = appendBackground(replay, history.userId, it) }
    // Round-trip check: the replay must reproduce both the requested version and the exact plan
    // id.
    if (replay.effectiveVersion() != version) return null
    val plan = planFromBackground(replay, anchor, zone, schema) ?: return null
    if (plan.id != planId) return null
    return linkedMapOf(
        "background" to mapOf(
            "version" to version,
            "sitting" to requireNotNull(replay.sitting).syncFields(),
            "standing" to requireNotNull(replay.standing).syncFields(),
        ),
        "plan" to mapOf(
            "id" to plan.id,
            "startDate" to plan.startDate.toString(),
            "zoneId" to zone.id,
            "days" to plan.days.map { (day, steps) ->
                mapOf("date" to day.toString(), "exerciseIds" to steps.map { it.exerciseId })
            },
        ),
    )
}
