/*
 * Allows an exercise only when entry routes to TODAY and the balance gate admits its posture;
 * other gates refuse every posture.
 */
package com.ixtario.app.onboarding

import com.ixtario.app.training.ExercisePosture

fun canStartExercise(
    context: EntryContext,
    gate: BalanceGate,
    posture: ExercisePosture,
): Boolean = entryDestination(context) == EntryDestination.TODAY && when (gate) {
    BalanceGate.SEATED_ONLY -> posture == ExercisePosture.SEATED
    BalanceGate.SEATED_AND_STANDING -> true
    else -> false
}
