/*
 * Describes one exercise listed for browsing, with a category and an integer image.
 */
package com.ixtario.app.ui

data class BrowseExercise(
    val id: String,
    val name: String,
    val description: String,
    val image: Int,
    val category: String,
)
