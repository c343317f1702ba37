/*
 * Persists one DemoResult in private SharedPreferences. Each save overwrites the previous one, and
 * latest reads it back.
 */
package com.ixtario.app.vision

import android.content.Context
import android.content.SharedPreferences

class DemoResultStore(context: Context, name: String = "p1_debug_result") {
    private val prefs: SharedPreferences =
        (context.applicationContext ?: context).getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * commit writes synchronously and returns whether the write succeeded. The angle is stored as
     * raw long bits, so the Double round-trips exactly.
     */
    fun save(result: DemoResult): Boolean = prefs.edit()
        .putLong(DURATION, result.durationMs)
        .putInt(SAMPLES, result.sampleCount)
        .putLong(MAXIMUM, result.maximumAngle.toRawBits())
        .commit()

    /** Null until a result has been saved. */
    fun latest(): DemoResult? {
        // Presence of the sample count key alone decides whether a result exists.
        if (!prefs.contains(SAMPLES)) return null
        return DemoResult(
            prefs.getLong(DURATION, 0L),
            prefs.getInt(SAMPLES, 0),
            Double.fromBits(prefs.getLong(MAXIMUM, 0L)),
        )
    }

    private companion object {
        const val DURATION = "duration_ms"
        const val SAMPLES = "sample_count"
        const val MAXIMUM = "maximum_angle"
    }
}
