/*
 * Per-item function that returns null for any item it is given.
 */
package com.ixtario.app.ui

internal object ExerciseItemNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
