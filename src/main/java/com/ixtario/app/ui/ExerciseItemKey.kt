/*
 * Maps a list index to that exercise's key using key.
 */
package com.ixtario.app.ui

internal class ExerciseItemKey(
    private val key: (Any) -> Any,
    private val items: List<BrowseExercise>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
