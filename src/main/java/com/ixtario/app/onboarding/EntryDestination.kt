/*
 * The destinations follow the order of the checks entryDestination runs, from sign-in to TODAY.
 */
package com.ixtario.app.onboarding

enum class EntryDestination {
    SIGN_IN,
    ACCESS_REQUIRED,
    ASSESSMENT,
    PLAN_REQUIRED,
    PLAN_REVIEW,
    TODAY,
}
