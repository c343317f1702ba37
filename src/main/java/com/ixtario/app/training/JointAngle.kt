/*
 * Holds an immutable pairing of a text label with a degrees value.
 */
package com.ixtario.app.training

data class JointAngle(
    val label: String,
    val degrees: Double
)
