/*
 * Every action except BROWSE sends a guest to sign in through guestDestination.
 */
package com.ixtario.app.onboarding

enum class GuestAction {
    BROWSE,
    ASSESSMENT,
    PERSONAL_TRAINING,
    ACCOUNT,
}
