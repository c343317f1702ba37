/*
 * Lists the balance stages in order, from preparation to result.
 */
package com.ixtario.app.ui

enum class BalancePhase { PREPARE, COUNTDOWN, RECORDING, RESULT }
