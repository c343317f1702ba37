/*
 * The edges of a preview rectangle, in floating-point coordinates.
 */
package com.ixtario.app.vision

internal data class PreviewBounds(val left: Float, val top: Float, val right: Float, val bottom: Float)
