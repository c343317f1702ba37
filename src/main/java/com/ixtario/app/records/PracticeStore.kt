/*
 * Loads a user's practice results and saves single results.
 */
package com.ixtario.app.records

interface PracticeStore {
    fun load(userId: String): List<PracticeResult>

    fun save(result: PracticeResult)
}
