/*
 * Lists the eight upper-limb movement paths as fixed enum constants.
 */
package com.ixtario.app.training

enum class UpperPath { EXTEND, RAISE, LATERAL, FOREARM, Y_TO_W, OPEN_ELBOWS, SHRUG, REACH }
