/*
 * Five possible balance outcomes, with NOT_ASSESSED kept apart from UNABLE and INVALID.
 */
package com.ixtario.app.onboarding

enum class BalanceResult { NOT_ASSESSED, INVALID, UNABLE, PASS, FAIL }
