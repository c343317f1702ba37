/*
 * Holds one session's correction metrics, and the constructor rejects inconsistent values. The
 * init block ties score to corrections: 3 corrections give 94, and 60 give 0 after flooring.
 * fields() flattens everything into a map, converting each angle summary through its own fields().
 */
package com.ixtario.app.training

data class TrainingMetrics(
    val version: String,
    val score: Int?,
    val corrections: Int,
    val measuredSamples: Int,
    val angles: List<AngleSummary>,
) {
    init {
        require(version == VERSION && corrections >= 0 && measuredSamples >= 0)
        // A score, when present, is 100 minus two per correction, floored at zero.
        require(
            score == null ||
                measuredSamples > 0 && score == (100L - corrections.toLong() * 2).coerceAtLeast(0L).toInt(),
        )
        require(angles.size <= 4 && angles.map { it.joint }.distinct().size == angles.size)
    }

    fun fields(): Map<String, Any?> = mapOf(
        "version" to version,
        "score" to score,
        "corrections" to corrections,
        "measuredSamples" to measuredSamples,
        "angles" to angles.map { it.fields() },
    )

    companion object {
        const val VERSION = "motion-correction-v1"
    }
}
