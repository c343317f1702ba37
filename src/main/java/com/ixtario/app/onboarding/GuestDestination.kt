/*
 * There are only two guest outcomes, browsing or being sent to sign in.
 */
package com.ixtario.app.onboarding

enum class GuestDestination { BROWSE, SIGN_IN }
