/*
 * An immutable generation and mode pair, and equality with the current pair tells whether a stamp
 * is stale.
 */
package com.ixtario.app.vision

internal data class CaptureModeStamp(val generation: Long, val live: Boolean)
