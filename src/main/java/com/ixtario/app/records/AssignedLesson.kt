/*
 * Parses one assigned-lesson JSON row into an AssignedLesson and throws on any malformed or
 * out-of-range field. Exercises found in ExerciseCatalog are rebuilt from their definition with
 * the row's dose applied. All other exercises are read by readActionCard.
 */
package com.ixtario.app.records

import com.ixtario.app.training.ActionCard
import com.ixtario.app.training.ContentRef
import com.ixtario.app.training.ExerciseCatalog
import com.ixtario.app.training.readActionCard

import java.time.LocalDate

import org.json.JSONObject

data class AssignedLesson(
  val slotId: String,
  val date: LocalDate,
  val scheme: SchemeIdentity,
  val revision: Int,
  val card: ActionCard
) {
  companion object {
    fun read(row: JSONObject): AssignedLesson {
      val action = row.getJSONObject("action")
      val dose = row.getJSONObject("dose")
      // When the catalog knows the id, only native observation at version 1 is accepted.
      val card = ExerciseCatalog.find(action.getString("id"))?.let { definition ->
        require(action["observation"] == "native" && action["version"] == 1)
        fun value(name: String, range: IntRange): Int =
          (dose[name] as Int).also { require(it in range) }
        val sets = value("sets", 1..100)
        val seconds = value("workSeconds", 1..1800)
        val rest = value("restSeconds", 0..600)
        // Catalog exercises keep their definition unless the row's dose differs.
        val planned = if (
          sets == definition.pacing.sets &&
          seconds == definition.setSeconds &&
          rest == definition.pacing.rest
        ) definition else definition.copy(
          pacing = definition.pacing.copy(sets = sets, rest = rest, workSeconds = seconds)
        )
        ActionCard(ContentRef(planned.id, 1), "", planned)
      } ?: readActionCard(action, dose)
      // The row's exerciseId and actionVersion must agree with the parsed card, so a catalog card
      // needs actionVersion 1.
      require(row["exerciseId"] == card.ref.id && row["actionVersion"] == card.ref.version)
      val slotId = row["slotId"] as String
      require(Regex("[a-z0-9-]{1,80}").matches(slotId))
      return AssignedLesson(slotId, LocalDate.parse(row.getString("date")), row.schemeOf(),
        (row["catalogRevision"] as Int).also { require(it > 0) }, card)
    }
  }
}
