/*
 * Adds remote-restore operations: caching plan context JSON per user and merging restored results.
 */
package com.ixtario.app.records

interface PracticeRestoreStore : PracticeStore {
    fun cacheContext(userId: String, planId: String, json: String)
    fun mergeRemote(result: PracticeResult)
    fun contexts(userId: String): List<String>
}
