/*
 * Stages of one upper-limb repetition that UpperCycle reports as cues.
 */
package com.ixtario.app.training

enum class UpperCue { SETUP, OUTWARD, HOLD, RETURN, COMPLETE }
