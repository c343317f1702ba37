/*
 * One landmark: x and y coordinates plus a visibility score.
 */
package com.ixtario.app.vision

data class PosePoint(val x: Float, val y: Float, val visibility: Float)
