/*
 * Summary of a demo session: elapsed time, accepted samples and largest angle.
 */
package com.ixtario.app.vision

data class DemoResult(val durationMs: Long, val sampleCount: Int, val maximumAngle: Double)
