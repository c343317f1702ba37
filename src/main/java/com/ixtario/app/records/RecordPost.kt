package com.ixtario.app.records

import java.io.IOException
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * Posts one record's fields as a JSON object. The reply's "id" and "result" are read on any
 * status; a missing or non-JSON reply leaves both null. A connection failure throws IOException,
 * which callers turn into a null response.
 */
@Throws(IOException::class)
fun postRecord(token: String, fields: Map<String, Any?>, open: () -> HttpURLConnection): SyncResponse {
    val (status, reply) = exchangeJson(open(), "POST", token, JSONObject(fields))
    return SyncResponse(status, reply?.opt("id") as? String, reply?.opt("result") as? String)
}

/**
 * Sends one request with a bearer token and an optional JSON body. Answers the HTTP status with
 * the reply's JSON object, or null when the reply has no body or is not a JSON object.
 */
@Throws(IOException::class)
internal fun exchangeJson(
    connection: HttpURLConnection,
    method: String,
    token: String,
    body: JSONObject? = null,
    headers: Map<String, String> = emptyMap(),
    readTimeout: Int = 10_000,
): Pair<Int, JSONObject?> {
    try {
        // Redirects are not followed, so a 3xx is answered as its own status.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 5_000
        connection.readTimeout = readTimeout
        connection.useCaches = false
        connection.requestMethod = method
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        body?.let {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { output -> output.write(it.toString().toByteArray(Charsets.UTF_8)) }
        }
        val status = connection.responseCode
        // The error stream is null when an error reply has no body.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
        val reply = try {
            text?.let { JSONObject(it) }
        } catch (_: JSONException) {
            null
        }
        return status to reply
    } finally {
        connection.disconnect()
    }
}
