/*
 * Exposes today's date as Compose state that stays current. A lifecycle observer tracks whether
 * the owner is at least started and rereads the date on each event. While the owner is started, a
 * coroutine also rereads the date every second, so a date change at midnight reaches
 * recomposition.
 */
package com.ixtario.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.time.LocalDate
import kotlinx.coroutines.delay

@Composable
fun rememberCurrentDate(
    owner: LifecycleOwner,
    readCurrentDate: () -> LocalDate = { LocalDate.now() },
): LocalDate {
    // Keeps the latest reader so the long-lived observer and loop never call a stale lambda from
    // an earlier composition.
    val readCurrentDateState = rememberUpdatedState(readCurrentDate)
    val currentDate = remember { mutableStateOf(readCurrentDate()) }
    // Keyed on owner, so a new owner starts from its own lifecycle state.
    val isInForeground = remember(owner) {
        mutableStateOf(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }
    DisposableEffect(owner) {
        // Every lifecycle event refreshes the foreground flag and, while started, the date
        val observer = LifecycleEventObserver { _, _ ->
            isInForeground.value = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            if (isInForeground.value) currentDate.value = readCurrentDateState.value()
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(isInForeground.value) {
        if (!isInForeground.value) return@LaunchedEffect
        // Refresh once a second until the foreground flag changes and cancels this effect
        while (true) {
            currentDate.value = readCurrentDateState.value()
            delay(1_000)
        }
    }
    // Reading the state here makes callers recompose whenever the stored date changes.
    return currentDate.value
}
