/*
 * Immutable navigation state where each transition returns a new value instead of mutating.
 * requestTraining remembers the page to come back to, marks training as pending and then routes by
 * entryDestination(context). While training stays pending, authenticated picks up that route after
 * sign-in. back maps the current page to its predecessor.
 */
package com.ixtario.app.onboarding

internal data class AppNavigationState(
    val page: AppPage = AppPage.HOME,
    val exerciseId: String? = null,
    val returnPage: AppPage = AppPage.HOME,
    val trainingPending: Boolean = false,
    val detailOrigin: AppPage = AppPage.DISCOVER,
    val restartAssessment: Boolean = false,
) {
    /**
     * returnPage is kept when already on ACCOUNT or ASSESSMENT, so these transient pages never
     * become the return target.
     */
    fun requestTraining(context: EntryContext): AppNavigationState = copy(
        returnPage = if (page in setOf(AppPage.ACCOUNT, AppPage.ASSESSMENT)) returnPage else page,
        trainingPending = true,
    ).route(context)

    fun openAccount(): AppNavigationState = copy(
        page = AppPage.ACCOUNT,
        returnPage = if (page == AppPage.ACCOUNT) returnPage else page,
        trainingPending = false,
    )

    /**
     * A null userId leaves the state unchanged. A sign-in with nothing pending and no new
     * registration resets everything to HOME.
     */
    fun authenticated(context: EntryContext, newlyRegistered: Boolean): AppNavigationState =
        if (context.userId == null) {
            this
        } else if (!trainingPending && !newlyRegistered) {
            AppNavigationState(page = AppPage.HOME)
        } else {
            route(context)
        }

    private fun route(context: EntryContext): AppNavigationState = when (entryDestination(context)) {
        // These destinations keep trainingPending true, so a later authenticated call routes
        // again.
        EntryDestination.SIGN_IN,
        EntryDestination.ACCESS_REQUIRED,
          -> copy(page = AppPage.ACCOUNT, trainingPending = true)
        EntryDestination.ASSESSMENT -> copy(page = AppPage.ASSESSMENT, trainingPending = false)
        EntryDestination.PLAN_REQUIRED,
        EntryDestination.PLAN_REVIEW,
        EntryDestination.TODAY,
          -> copy(page = AppPage.HOME, trainingPending = false)
    }

    fun back(): AppNavigationState = when (page) {
        AppPage.TRAINING -> AppNavigationState(page = AppPage.HOME)
        AppPage.ASSESSMENT -> copy(page = AppPage.ACCOUNT, trainingPending = false)
        // returnPage is reset to HOME after use, so a second ACCOUNT back goes HOME.
        AppPage.ACCOUNT -> copy(page = returnPage, returnPage = AppPage.HOME, trainingPending = false)
        AppPage.DETAIL -> AppNavigationState(
            page = if (detailOrigin == AppPage.HOME) AppPage.HOME else AppPage.DISCOVER,
        )
        else -> AppNavigationState()
    }

    fun signedOut(): AppNavigationState = AppNavigationState()
}
