/*
 * Writes TrainingMetrics as a JSON string and reads it back under a strict schema: exact key sets,
 * at most four angles, and non-negative whole-number counts. Any mismatch throws from require, a
 * cast or error, so callers must expect exceptions on malformed input.
 */
package com.ixtario.app.records

import com.ixtario.app.training.AngleSummary
import com.ixtario.app.training.TrainingMetrics
import org.json.JSONObject

fun TrainingMetrics.json(): String = JSONObject(fields()).apply {
    // A null score is written as JSONObject.NULL so that the score key is present for the parser's
    // exact key check.
    if (score == null) put("score", JSONObject.NULL)
}.toString()

fun parseTrainingMetrics(raw: String): TrainingMetrics {
    val value = JSONObject(raw)
    // Any missing or extra top-level key fails here.
    require(value.keys().asSequence().toSet() == setOf("version", "score", "corrections", "measuredSamples", "angles"))

    val angleValues = value.getJSONArray("angles")
    require(angleValues.length() <= 4)
    return TrainingMetrics(
        version = value.get("version") as String,
        score = if (value.isNull("score")) null else value.integer("score"),
        corrections = value.integer("corrections"),
        measuredSamples = value.integer("measuredSamples"),
        angles = (0 until angleValues.length()).map { index ->
            val angle = angleValues.getJSONObject(index)
            // Each angle must have exactly these keys; min, max and mean accept any Number, so 90
            // becomes 90.0.
            require(angle.keys().asSequence().toSet() == setOf("joint", "samples", "min", "max", "mean"))
            AngleSummary(
                joint = angle.get("joint") as String,
                samples = angle.integer("samples"),
                min = (angle.get("min") as Number).toDouble(),
                max = (angle.get("max") as Number).toDouble(),
                mean = (angle.get("mean") as Number).toDouble(),
            )
        },
    )
}

private fun JSONObject.integer(key: String): Int {
    val number = get(key) as? Number ?: error("Invalid metric integer")
    // Only Int or Long pass, so 3.0 is rejected. The range check then turns away -1 or 2147483648,
    // keeping the toInt conversion lossless.
    require(number is Int || number is Long)
    val converted = number.toLong()
    require(converted in 0..Int.MAX_VALUE.toLong())
    return converted.toInt()
}
