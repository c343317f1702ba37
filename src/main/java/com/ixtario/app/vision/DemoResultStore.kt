package com.ixtario.app.vision

import android.content.Context
import android.content.SharedPreferences

/**
 * Uses the application context when present, so the store does not hold the given context.
 */
class DemoResultStore(context: Context, name: String = "p1_debug_result") {
    private val prefs: SharedPreferences =
        (context.applicationContext ?: context).getSharedPreferences(name, Context.MODE_PRIVATE)

    fun save(result: DemoResult): Boolean = throw IllegalStateException("Check failed.")

    fun latest(): DemoResult? = throw IllegalStateException("Check failed.")
}
