package com.ixtario.app.records

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Asks the loopback records server for a written report of one synced practice record:
 * `POST /v1/training-records/{id}/report`, answered with {"id", "report"}. The report text holds
 * the five titled sections that trainingReportSections reads.
 */
class TrainingReportClient {
    private val base = "http://127.0.0.1:55442"

    /**
     * Throws TrainingReportException with the HTTP status on any non-2xx reply, for example 404
     * when the server does not hold the record yet.
     */
    fun generate(result: PracticeResult, session: SyncSession, cloudDeviceId: String): String {
        val path = "/v1/training-records/${URLEncoder.encode(result.id, "UTF-8")}/report"
        val (status, reply) = exchangeJson(
            URL("$base$path").openConnection() as HttpURLConnection,
            "POST",
            session.token,
            JSONObject(),
            mapOf("X-Motion-Device-Id" to cloudDeviceId),
            // Writing a report takes longer than storing a record.
            readTimeout = 30_000,
        )
        if (status !in 200..299) throw TrainingReportException(status)
        return checkNotNull(reply) { "Report reply is not JSON" }.getString("report")
    }
}
