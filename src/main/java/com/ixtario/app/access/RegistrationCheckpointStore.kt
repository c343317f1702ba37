/*
 * Persists registration checkpoints, found either by username and code hashes together or by code
 * hash alone.
 */
package com.ixtario.app.access

interface RegistrationCheckpointStore {
    fun load(usernameHash: String, codeHash: String): RegistrationCheckpoint?
    fun findByCode(codeHash: String): RegistrationCheckpoint?
    fun save(value: RegistrationCheckpoint)
    fun clear(value: RegistrationCheckpoint)
}
