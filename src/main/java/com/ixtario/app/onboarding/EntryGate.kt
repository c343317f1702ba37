/*
 * Routes users from the facts in an EntryContext: guests reach BROWSE only for that action, and
 * every other guest action goes to sign-in. Signed-in users pass checks in a fixed order, and the
 * first one that fails picks the destination; when all pass, the plan status decides.
 */
package com.ixtario.app.onboarding

fun guestDestination(action: GuestAction): GuestDestination = when (action) {
    GuestAction.BROWSE -> GuestDestination.BROWSE
    GuestAction.ASSESSMENT,
    GuestAction.PERSONAL_TRAINING,
    GuestAction.ACCOUNT,
    -> GuestDestination.SIGN_IN
}

fun entryDestination(context: EntryContext): EntryDestination {
    if (context.userId.isNullOrBlank()) return EntryDestination.SIGN_IN
    if (!context.accessGranted) return EntryDestination.ACCESS_REQUIRED

    val background = context.background
    // A background that belongs to another userId counts as missing.
    if (background == null || background.userId != context.userId || !background.usable) {
        return EntryDestination.ASSESSMENT
    }

    val plan = context.plan
    // A plan built on an older background version must be rebuilt.
    if (plan == null || plan.userId != context.userId || !plan.current || plan.backgroundVersion != background.version) {
        return EntryDestination.PLAN_REQUIRED
    }

    return when (plan.status) {
        PlanStatus.DRAFT -> EntryDestination.PLAN_REQUIRED
        PlanStatus.NEEDS_REVIEW -> EntryDestination.PLAN_REVIEW
        PlanStatus.READY -> EntryDestination.TODAY
    }
}
