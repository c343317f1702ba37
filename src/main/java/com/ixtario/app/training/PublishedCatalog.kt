/*
 * Downloads the published action catalog over HTTP and checks it strictly before returning it.
 * fetchPublishedCatalog opens one connection through the connect function. It maps 204 to null and
 * any other non-200 status to IOException, then reads at most 1,048,576 bytes of strict UTF-8
 * JSON. The payload must have exactly three keys: a fixed schema string, a positive Int revision
 * and at most 256 actions, each parsed by readActionCard. A failed check throws
 * IllegalArgumentException, and the connection is disconnected on every exit path.
 */
package com.ixtario.app.training

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

data class PublishedCatalog(val revision: Int, val actions: List<ActionCard>)

internal fun fetchPublishedCatalog(
    connect: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
): PublishedCatalog? {
    val connection = connect(URL("https://catalog.example/v1/content/actions"))
    return try {
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        connection.useCaches = false
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-Motion-Pose-Cycle", "2")
        val code = connection.responseCode
        if (code == HttpURLConnection.HTTP_NO_CONTENT) return null
        if (code != HttpURLConnection.HTTP_OK) throw IOException("Catalog unavailable")
        require(connection.contentType?.substringBefore(';')?.trim() == "application/json")
        // An unknown length reports -1 and passes this check, so the read loop below enforces the
        // same cap on the bytes actually received.
        require(connection.contentLength <= 1_048_576)
        val capture = ByteArrayOutputStream()
        connection.inputStream.use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // A zero-byte read is rejected, and the running total is capped. For example,
                // 1,048,000 bytes already captured plus an 8,192-byte read fails.
                require(read > 0 && capture.size() + read <= 1_048_576)
                capture.write(buffer, 0, read)
            }
        }
        val bytes = capture.toByteArray()
        // Reject invalid UTF-8 before JSON parsing.
        val payload = JSONObject(
            bytes.decodeToString(throwOnInvalidSequence = true),
        )
        require(payload.length() == 3)
        require(payload.get("schema") == "motion.action-catalog/1")
        val revision = payload.get("revision").let {
            // Only a value parsed as Int passes, so a quoted number or one beyond Int range fails.
            require(it is Int && it > 0)
            it
        }
        val source = payload.getJSONArray("actions")
        require(source.length() <= 256)
        val builtIn = ExerciseCatalog.all.mapTo(LinkedHashSet()) { it.id }
        val remote = buildList(source.length()) {
            repeat(source.length()) { index ->
                val action = readActionCard(source.getJSONObject(index))
                // Published IDs must be unique and must not shadow a built-in definition.
                require(builtIn.add(action.ref.id))
                add(action)
            }
        }
        PublishedCatalog(revision, remote)
    } finally {
        connection.disconnect()
    }
}
