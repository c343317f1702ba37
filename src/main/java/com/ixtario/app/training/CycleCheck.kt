/*
 * Bundles a type string, a numeric value and a cue string into one value.
 */
package com.ixtario.app.training

/**
 * Equality and hashing cover all three fields, the double included.
 */
data class CycleCheck(val type: String, val value: Double, val cue: String)
