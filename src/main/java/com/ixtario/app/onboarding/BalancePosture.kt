/*
 * Two postures, sitting or standing, with no behaviour attached.
 */
package com.ixtario.app.onboarding

enum class BalancePosture { SITTING, STANDING }
