/*
 * Defines one repetition rule for a tracked pose and checks it fully in the constructor, so a rule
 * object exists only if every require passes. A rule names a metric built from three or four
 * landmark indices, a target band, a rest threshold outside that band, and two correction cues.
 * The companion reads the rule from JSON with an exact key count. Version 2 also allows a
 * rise-ratio metric, indices 7..8 and an optional secondary check.
 */
package com.ixtario.app.training

import org.json.JSONObject

data class PoseCycleRule(
    val metric: String,
    val points: List<Int>,
    val targetMin: Double,
    val targetMax: Double,
    val returnAt: Double,
    val belowCue: String,
    val aboveCue: String,
    val version: Int = 1,
    val secondary: CycleCheck? = null
) {
    /**
     * Each failed require throws IllegalArgumentException, so read passes malformed JSON on to its
     * caller as an exception.
     */
    init {
        require(version in 1..2 && (metric in setOf("angle-deg", "span-ratio") || (version == 2 && metric == "rise-ratio")))
        val angle = metric == "angle-deg"
        // An angle takes three indices with the middle one as the vertex. A ratio takes two pairs,
        // and the distance of the first pair is divided by that of the second, so each pair needs
        // two different indices.
        require(points.size == (if (angle) 3 else 4) && points.distinct().size >= 3 && points[0] != points[1] && (angle || points[2] != points[3]))
        require(points.all { it in 11..16 || it in 23..28 || (version == 2 && !angle && it in 7..8) })
        if (version != 2 || angle) require(points.all { it % 2 == points[0] % 2 })
        // Gives the allowed range for every threshold: -4..4 for rise-ratio, 0..4 for span-ratio
        // and 0..180 for angle-deg.
        val below = if (metric == "rise-ratio") -4.0 else 0.0
        val above = if (angle) 180.0 else 4.0
        require(listOf(targetMin, targetMax, returnAt).all { it.isFinite() && it in below..above })
        secondary?.let {
            require(version == 2 && it.value.isFinite() && it.cue.isNotBlank() && it.cue.length <= 120 && it.cue.all { c -> c.code >= 32 })
            // Millisecond values must be whole numbers, so 250.0 passes and 250.5 fails.
            require(when (it.type) {
                "alternate" -> it.value == 0.0
                "sync-ms" -> it.value in 100.0..2000.0 && it.value % 1.0 == 0.0
                "drift" -> it.value > 0 && it.value <= if (!angle) 4.0 else 180.0
                "outbound-min-ms", "return-min-ms", "hold-ms" -> it.value in 250.0..30000.0 && it.value % 1.0 == 0.0
                else -> false
            })
        }
        // The rest threshold must lie outside the band: with targetMin 60 and targetMax 90, a
        // returnAt of 160 passes and 75 fails.
        require(targetMin < targetMax && (returnAt < targetMin || returnAt > targetMax))
        require(listOf(belowCue, aboveCue).all { it.isNotBlank() && it.length <= 120 && it.all { c -> c.code >= 32 } })
    }
    companion object {
        fun read(o: JSONObject): PoseCycleRule {
            val v = when (o["kind"]) {
                "pose-cycle/1" -> 1
                "pose-cycle/2" -> 2
                else -> error("Unknown observation")
            }
            // A version 1 object must have exactly 8 keys and a version 2 object exactly 9, so
            // secondary has to be present in version 2 even when it is null.
            require(o.length() == if (v == 1) 8 else 9)
            val secondary = if (v == 2 && o["secondary"] != JSONObject.NULL) {
                val s = o.getJSONObject("secondary")
                require(s.length() == 3)
                CycleCheck(s["type"] as String, (s["value"] as Number).toDouble(), s["cue"] as String)
            } else null
            return PoseCycleRule(
                metric = o["metric"] as String, points = o.getJSONArray("points").let { List(it.length()) { i -> it[i] as Int } },
                targetMin = (o["targetMin"] as Number).toDouble(), targetMax = (o["targetMax"] as Number).toDouble(), returnAt = (o["returnAt"] as Number).toDouble(),
                belowCue = o["belowCue"] as String, aboveCue = o["aboveCue"] as String, version = v, secondary = secondary)
        }
    }
}
