/*
 * Maps a list index to that exercise's content type using contentType.
 */
package com.ixtario.app.ui

internal class ExerciseItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<BrowseExercise>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
