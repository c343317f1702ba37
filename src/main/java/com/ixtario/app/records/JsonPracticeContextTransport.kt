package com.ixtario.app.records

import com.ixtario.app.onboarding.BalanceAssessmentPhase
import com.ixtario.app.onboarding.BalanceAssessmentResult
import com.ixtario.app.onboarding.BalancePosture
import com.ixtario.app.onboarding.BalanceResult
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * PracticeContextTransport over HTTP and JSON, plus the assigned-lesson calls. Every request
 * carries `Authorization: Bearer <token>`; [open] gets the path with its leading slash:
 *
 * - `POST /v1/assessments` with {"revision", "result"}; `GET /v1/assessments?after=<revision>`
 * - `POST /v1/plans` with the plan fields; `GET /v1/plans?after=<plan id>`
 * - `GET /v1/training-records?after=<record id>` (records themselves are sent by postRecord)
 * - `GET /v1/assigned-lessons`
 * - `POST /v1/guided-records` with one history row; `GET /v1/guided-records?after=<receipt id>`
 *
 * Posts answer {"id", "result"}; pages answer {"items", "nextAfter", "hasMore"}. A page with
 * another status than 200 carries only that status.
 */
class JsonPracticeContextTransport(
    private val open: (path: String) -> HttpURLConnection,
) : PracticeContextTransport {
    override fun assessment(token: String, revision: Long, result: BalanceAssessmentResult): SyncResponse =
        post(
            token,
            "/v1/assessments",
            JSONObject().put("revision", revision).put("result", JSONObject(result.syncFields())),
        )

    override fun history(token: String, after: Long): AssessmentHistoryPage {
        val (status, reply) = exchangeJson(open("/v1/assessments?after=$after"), "GET", token)
        if (status != 200 || reply == null) return AssessmentHistoryPage(status)
        return AssessmentHistoryPage(
            status,
            reply.getJSONArray("items").objects().map {
                AssessmentHistoryItem(it.getLong("revision"), readAssessment(it.getJSONObject("result")))
            },
            (reply.opt("nextAfter") as? Number)?.toLong(),
            reply.opt("hasMore") as? Boolean,
        )
    }

    override fun plan(token: String, fields: Map<String, Any>): SyncResponse =
        post(token, "/v1/plans", JSONObject(fields))

    override fun plans(token: String, after: String): RemotePlanPage {
        val (status, reply) = exchangeJson(open("/v1/plans?after=${query(after)}"), "GET", token)
        if (status != 200 || reply == null) return RemotePlanPage(status)
        return RemotePlanPage(
            status,
            // Each plan is handed on as its raw JSON text, to be validated by the caller.
            reply.getJSONArray("items").objects().map { it.toString() },
            reply.opt("nextAfter") as? String,
            reply.opt("hasMore") as? Boolean,
        )
    }

    override fun records(token: String, after: String): RemoteRecordPage {
        val (status, reply) = exchangeJson(open("/v1/training-records?after=${query(after)}"), "GET", token)
        if (status != 200 || reply == null) return RemoteRecordPage(status)
        return RemoteRecordPage(
            status,
            reply.getJSONArray("items").objects().map(::readRecord),
            reply.opt("nextAfter") as? String,
            reply.opt("hasMore") as? Boolean,
        )
    }

    /** Lessons assigned to the signed-in account; any status other than 200 throws IOException. */
    fun assignedLessons(token: String): List<AssignedLesson> {
        val (status, reply) = exchangeJson(open("/v1/assigned-lessons"), "GET", token)
        if (status != 200 || reply == null) throw IOException("Assigned lessons unavailable: $status")
        return reply.getJSONArray("items").objects().map(AssignedLesson::read)
    }

    /**
     * One page of guided history after the receipt id [after] ("" for the first page), with
     * whether more pages follow.
     */
    fun guidedPage(token: String, after: String): Pair<List<GuidedHistoryItem>, Boolean> {
        val (status, reply) = exchangeJson(open("/v1/guided-records?after=${query(after)}"), "GET", token)
        if (status != 200 || reply == null) throw IOException("Guided history unavailable: $status")
        return reply.getJSONArray("items").objects().map(GuidedHistoryItem::read) to reply.getBoolean("hasMore")
    }

    /**
     * Sends one guided run of an assigned lesson as the history row that GuidedHistoryItem.read
     * reads back. The observation result is left out when no valid sample was seen.
     */
    fun saveAssigned(
        token: String,
        receipt: GuidedReceipt,
        lesson: AssignedLesson,
        validSamples: Int,
        reps: Int,
        observedMs: Long?,
    ): SyncResponse {
        val assignment = JSONObject()
            .put("slotId", lesson.slotId)
            .put("exerciseId", receipt.exerciseId)
            .put("actionVersion", receipt.actionVersion)
            .put("catalogRevision", receipt.catalogRevision)
            .put(
                "scheme",
                JSONObject()
                    .put("id", lesson.scheme.id)
                    .put("version", lesson.scheme.version)
                    .put("name", lesson.scheme.name),
            )
        if (validSamples > 0) {
            val observation = JSONObject().put("validSamples", validSamples).put("reps", reps)
            observedMs?.let { observation.put("observedMs", it) }
            assignment.put("observationResult", observation)
        }
        val row = JSONObject()
            .put("kind", "guided_only")
            .put("id", receipt.id)
            .put("exerciseId", receipt.exerciseId)
            .put("actionVersion", receipt.actionVersion)
            .put("catalogRevision", receipt.catalogRevision)
            .put("startedAt", receipt.startedAt.toString())
            .put("endedAt", receipt.endedAt.toString())
            .put("practiceMs", receipt.practiceMs)
            .put("exerciseName", lesson.card.exercise.name)
            .put("slotId", lesson.slotId)
            .put("assignment", assignment)
        return post(token, "/v1/guided-records", row)
    }

    private fun post(token: String, path: String, body: JSONObject): SyncResponse {
        val (status, reply) = exchangeJson(open(path), "POST", token, body)
        return SyncResponse(status, reply?.opt("id") as? String, reply?.opt("result") as? String)
    }

    private fun query(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    // The inverse of syncFields; a JSON null or a missing key gives null in the nullable fields.
    private fun readAssessment(json: JSONObject): BalanceAssessmentResult = BalanceAssessmentResult(
        posture = BalancePosture.valueOf(json.getString("posture")),
        outcome = BalanceResult.valueOf(json.getString("outcome")),
        phase = BalanceAssessmentPhase.valueOf(json.getString("phase")),
        durationMs = json.getLong("durationMs"),
        coverage = json.getDouble("coverage"),
        meanProjectionDegrees = if (json.isNull("meanProjectionDegrees")) null else json.getDouble("meanProjectionDegrees"),
        standardDeviationDegrees = if (json.isNull("standardDeviationDegrees")) null else json.getDouble("standardDeviationDegrees"),
        rangeDegrees = if (json.isNull("rangeDegrees")) null else json.getDouble("rangeDegrees"),
        maxGapMs = if (json.isNull("maxGapMs")) null else json.getLong("maxGapMs"),
        classifierVersion = json.getString("classifierVersion"),
        capturedAtEpochMs = json.getLong("capturedAtEpochMs"),
        conditionsConfirmed = json.getBoolean("conditionsConfirmed"),
    )

    // Reads a record in the form toFields sends it. Metadata is present when any of its fields
    // is; a partial set then fails like a malformed record.
    private fun readRecord(json: JSONObject): TrainingRecordPayload {
        val metadata = if (json.has("backgroundVersion") || json.has("planId") || json.has("reps")) {
            PracticeRecordMetadata(
                json.getString("backgroundVersion"),
                json.getString("planId"),
                json.getInt("reps"),
                json.optJSONObject("metrics")?.let { parseTrainingMetrics(it.toString()) },
            )
        } else {
            null
        }
        return TrainingRecordPayload.restore(
            json.getString("id"),
            json.getString("exerciseId"),
            Instant.parse(json.getString("startedAt")),
            Instant.parse(json.getString("endedAt")),
            json.getInt("validSamples"),
            metadata,
        )
    }
}
