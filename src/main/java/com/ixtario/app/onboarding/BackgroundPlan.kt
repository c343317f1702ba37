/*
 * Builds a weekly plan with two exercises per day from a balance snapshot, and returns null unless
 * both captures are current. assessmentCurrent gates planFromBackground. effectiveVersion encodes
 * attempt positions into the plan id, so the id changes when a newer attempt is used. Weeks start
 * on whole multiples of seven days from the standing capture date. Exercise choice rotates through
 * categories by a per-slot ordinal.
 */
package com.ixtario.app.onboarding

import com.ixtario.app.training.ExerciseCatalog
import com.ixtario.app.training.ExerciseDefinition
import com.ixtario.app.training.ExercisePosture
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

const val BALANCE_REASSESSMENT_DAYS = 14L

fun BackgroundSnapshot.assessmentCurrent(today: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Boolean {
    if (gate !in setOf(BalanceGate.SEATED_ONLY, BalanceGate.SEATED_AND_STANDING)) return false
    val dates =
        listOfNotNull(sitting, standing).map { Instant.ofEpochMilli(it.capturedAtEpochMs).atZone(zone).toLocalDate() }
    // Current from the capture day through day 13. A capture on day 0 counts on day 13 but not on
    // day 14, and a capture dated after today fails.
    return dates.size == 2 && dates.all { !today.isBefore(it) && today.isBefore(it.plusDays(BALANCE_REASSESSMENT_DAYS)) }
}

/**
 * Positions are 1-based, using the last equal attempt, and 0 when none matches, for example
 * "b0-2".
 */
fun BackgroundSnapshot.effectiveVersion(): String =
    "b${attempts.indexOfLast { it == sitting } + 1}-${attempts.indexOfLast { it == standing } + 1}"

fun planFromBackground(
    background: BackgroundSnapshot,
    today: LocalDate,
    zone: ZoneId = ZoneId.systemDefault(),
    planVersion: Int = 2,
): WeeklyTrainingPlan? {
    require(planVersion in 1..2)
    if (!background.assessmentCurrent(today, zone)) return null
    val standing = background.standing ?: return null
    val anchor = Instant.ofEpochMilli(standing.capturedAtEpochMs).atZone(zone).toLocalDate()
    // Integer division snaps to the week grid: today 9 days after the anchor gives a week start at
    // day 7.
    val week = anchor.plusDays(ChronoUnit.DAYS.between(anchor, today) / 7 * 7)
    val postures =
        if (background.gate == BalanceGate.SEATED_AND_STANDING) ExercisePosture.entries.toSet()
        else setOf(ExercisePosture.SEATED)
    val candidates = ExerciseCatalog.forPostures(postures).filter { planVersion > 1 || it.id in ExerciseCatalog.originalIds }
    // Category lists follow categorySections order, and categories without candidates are dropped.
    val categories = ExerciseCatalog.categorySections.map { category -> candidates.filter { it.group == category } }.filter(List<ExerciseDefinition>::isNotEmpty)
    val planId = "pilot-week-v$planVersion-${background.effectiveVersion()}-$week"
    return WeeklyTrainingPlan(
        id = planId,
        userId = background.userId,
        startDate = week,
        days =
            trainingWeekDates(week).mapIndexed { day, date ->
                date to
                    (0..1).map { slot ->
                        val ordinal = week.toEpochDay() * 2 + day * 2 + slot
                        // With 3 categories, ordinal 7 picks category 1 and item floorDiv(7,3)=2
                        // modulo that category's size. Version 1 instead cycles all candidates by
                        // day*2+slot.
                        val category = categories[Math.floorMod(ordinal, categories.size.toLong()).toInt()]
                        val definition =
                            if (planVersion == 1) candidates[(day * 2 + slot) % candidates.size]
                            else category[Math.floorMod(Math.floorDiv(ordinal, categories.size.toLong()), category.size.toLong()).toInt()]
                        PlannedExercise(
                            id = "$planId-$day-$slot",
                            exerciseId = definition.id,
                            title = definition.name,
                            target = "${definition.sessionSeconds} 秒 · 以舒适范围为准",
                            false,
                        )
                    }
            }.toMap(),
    )
}
