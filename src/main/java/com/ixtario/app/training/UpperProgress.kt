/*
 * Holds one progress snapshot: text, optional hold, completion, cue and direction flags.
 */
package com.ixtario.app.training

data class UpperProgress(
    val text: String,
    val hold: Int? = null,
    val completed: Boolean = false,
    val cue: UpperCue? = null,
    val movingTowardTarget: Boolean = false,
    val wrongDirection: Boolean = false
)
