/*
 * Checks a per-joint angle summary when it is built: one of eight joint names, at least one
 * sample, finite degrees within 0–180, and min ≤ mean ≤ max.
 */
package com.ixtario.app.training

data class AngleSummary(val joint: String, val samples: Int, val min: Double, val max: Double, val mean: Double) {
    init {
        require(joint in setOf("左肩", "右肩", "左肘", "右肘", "左膝", "右膝", "左髋", "右髋"))
        require(samples > 0)
        require(listOf(min, max, mean).all(Double::isFinite) && min in 0.0..180.0 && max in 0.0..180.0 && mean in 0.0..180.0)
        require(min <= mean && mean <= max)
    }
    fun fields(): Map<String, Any> = mapOf("joint" to joint, "samples" to samples, "min" to min, "max" to max, "mean" to mean)
}
