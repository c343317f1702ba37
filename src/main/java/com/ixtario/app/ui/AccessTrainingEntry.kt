/*
 * Shows the sign-in screen and, once sign-in succeeds while the account page is still current,
 * moves navigation into the authenticated state. A new registration, pending training or a missing
 * user id first runs practice.load in the given scope, plus a sync when access is granted.
 * Otherwise the state switches at once. A revision captured at composition guards each state
 * change, so a result that arrives after the user navigated elsewhere is dropped.
 */
package com.ixtario.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

import com.ixtario.app.access.AccessViewModel
import com.ixtario.app.onboarding.AppNavigationViewModel
import com.ixtario.app.onboarding.AppPage
import com.ixtario.app.onboarding.PracticeViewModel

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AccessTrainingEntry(
    navigation: AppNavigationViewModel,
    access: AccessViewModel,
    scope: CoroutineScope,
    practice: PracticeViewModel,
    cloudDeviceId: String,
    guardedTraining: () -> Unit,
) {
    // Snapshot taken when this entry composes; any later navigation changes the live revision, and
    // the comparisons below then discard stale results.
    val revision = navigation.revision
    // Leaving by 返回 or by the system back clears the message shown here, so AccessRoot does not
    // pop it up again on the page the user returns to.
    val back = { access.message = null; navigation.back() }
    BackHandler(onBack = back)
    AccessEntry(
        model = access,
        onBack = back,
        onSuccess = { newlyRegistered ->
            if (
                navigation.state.page == AppPage.ACCOUNT &&
                navigation.revision == revision
            ) {
                val userId = access.registration?.session?.userId
                // Slow path: practice data is loaded before navigating; a returning user with
                // nothing pending skips the load and uses the access context alone.
                if (newlyRegistered ||
                    navigation.state.trainingPending ||
                    userId == null
                ) {
                    scope.launch {
                        practice.load(userId)
                        // A guest load with a null user id skips sync setup entirely, and sync
                        // also needs access to be granted.
                        if (userId != null && access.entryContext().accessGranted) {
                            configurePracticeSync(
                                cloudDeviceId = cloudDeviceId,
                                practice = practice,
                                access = access,
                            )
                            practice.syncNow(userId)
                        }
                        // Only apply the result if no other navigation or sign-in happened meanwhile.
                        if (navigation.revision == revision &&
                            access.registration?.session?.userId == userId &&
                            practice.error == null
                        ) {
                            // The state is built from practice.context, so it reflects the data
                            // just loaded or synced.
                            navigation.state = navigation.state.authenticated(
                                practice.context(access.entryContext(), LocalDate.now()),
                                newlyRegistered = newlyRegistered,
                            )
                        }
                    }
                } else {
                    navigation.state = navigation.state.authenticated(
                        access.entryContext(),
                        newlyRegistered = false,
                    )
                }
            }
        },
        onGuest = guardedTraining,
        onSignOut = {
            access.signOut { navigation.state = navigation.state.signedOut() }
        },
    )
}
