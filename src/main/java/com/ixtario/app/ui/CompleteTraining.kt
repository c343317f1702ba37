/*
 * Turns a finished exercise into a PracticeResult, saves it through the practice model, then
 * resets navigation to a fresh default state. The record id, background version and plan id come
 * from Compose state holders read through the small accessor functions below. The call needs the
 * same user still signed in, training still allowed, navigation still on the completed exercise
 * and a non-blank record id.
 */
package com.ixtario.app.ui

import androidx.compose.runtime.MutableState

import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.onboarding.AppNavigationState
import com.ixtario.app.onboarding.AppNavigationViewModel
import com.ixtario.app.onboarding.PracticeViewModel
import com.ixtario.app.records.PracticeResult

internal suspend fun completeTraining(
    completion: TrainingCompletion,
    userId: String?,
    access: AccessViewModel,
    canContinueTraining: () -> Boolean,
    navigation: AppNavigationViewModel,
    practice: PracticeViewModel,
    trainingRecordId: MutableState<String>,
    trainingBackgroundVersion: MutableState<String>,
    trainingPlanId: MutableState<String>,
) {
    // Any failed condition throws IllegalStateException before a record is built, so a stale
    // completion never saves.
    check(
        userId != null &&
            access.registration?.session?.userId == userId &&
            canContinueTraining() &&
            navigation.state.exerciseId == completion.exerciseId &&
            readTrainingRecordId(trainingRecordId).isNotBlank(),
    )
    val record = PracticeResult(
        id = readTrainingRecordId(trainingRecordId),
        userId = userId,
        exerciseId = completion.exerciseId,
        backgroundVersion = readTrainingBackgroundVersion(trainingBackgroundVersion),
        planId = readTrainingPlanId(trainingPlanId),
        startedAtEpochMs = completion.startedAt.toEpochMilli(),
        endedAtEpochMs = completion.endedAt.toEpochMilli(),
        validSamples = completion.validSamples,
        reps = completion.reps,
        metrics = completion.metrics,
    )
    practice.savePractice(record)
    // Runs only after savePractice returns; if saving throws, navigation keeps its current state.
    navigation.state = AppNavigationState()
}

internal fun readTrainingRecordId(trainingRecordId: MutableState<String>): String = trainingRecordId.value

internal fun readTrainingBackgroundVersion(trainingBackgroundVersion: MutableState<String>): String =
    trainingBackgroundVersion.value

internal fun readTrainingPlanId(trainingPlanId: MutableState<String>): String = trainingPlanId.value
