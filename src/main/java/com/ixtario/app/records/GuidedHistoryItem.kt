/*
 * Validates one guided-only history JSON row and builds a GuidedHistoryItem from it. The row's
 * fields first become a GuidedReceipt. The optional assignment object is then checked against that
 * receipt and supplies the scheme and any observed reps and milliseconds. Any deviation throws an
 * exception instead of producing a partial item.
 */
package com.ixtario.app.records

import java.time.Instant

import org.json.JSONObject

/**
 * Read-only guided-practice history item.
 *
 * [observedMs] is bounded by the [GuidedReceipt]'s practiceMs and kept apart from it.
 */
data class GuidedHistoryItem(
  val receipt: GuidedReceipt,
  val exerciseName: String,
  val scheme: SchemeIdentity? = null,
  val observedReps: Int? = null,
  val observedMs: Long? = null
) {
  companion object {
    /** Reject malformed, missing, unknown, or mismatched rows. */
    fun read(row: JSONObject): GuidedHistoryItem {
      val slotId = if (row.has("slotId")) row["slotId"] as String else null
      // Nine keys are required without slotId; with it, slotId and assignment make eleven, so
      // observed values only come from rows that have a slot.
      require(row.length() == (if (slotId == null) 9 else 11) &&
        row["kind"] == "guided_only")
      val practiceMs = row["practiceMs"]
      // Doubles and strings are rejected, so practiceMs stays an exact whole count.
      require(practiceMs is Int || practiceMs is Long)
      val receipt = GuidedReceipt(
        id = row["id"] as String,
        exerciseId = row["exerciseId"] as String,
        actionVersion = row["actionVersion"] as Int,
        catalogRevision = row["catalogRevision"] as Int,
        startedAt = Instant.parse(row["startedAt"] as String),
        endedAt = Instant.parse(row["endedAt"] as String),
        practiceMs = (practiceMs as Number).toLong(),
        slotId = slotId
      )
      val exerciseName = row["exerciseName"] as String
      require(exerciseName.isNotBlank() && exerciseName.length <= 80)
      // The assignment must name the same slot, exercise, version and revision as the receipt.
      val scheme = if (slotId == null) null else row.getJSONObject("assignment").run {
        require(this["slotId"] == slotId && this["exerciseId"] == receipt.exerciseId &&
          this["actionVersion"] == receipt.actionVersion &&
          this["catalogRevision"] == receipt.catalogRevision)
        schemeOf()
      }
      val observedReps = row.optJSONObject("assignment")?.optJSONObject("observationResult")?.run {
        val validSamples = this["validSamples"] as Int
        val reps = this["reps"] as Int
        // Reps are capped at a third of the valid samples; for example, 10 samples allow at most 3
        // reps.
        require(validSamples > 0 && reps in 0..(validSamples / 3))
        reps
      }
      val observedMs = row.optJSONObject("assignment")?.optJSONObject("observationResult")?.run {
        if (!has("observedMs")) null else getLong("observedMs").also {
          require(it in 0L..receipt.practiceMs)
        }
      }
      return GuidedHistoryItem(receipt, exerciseName, scheme, observedReps, observedMs)
    }
  }
}
