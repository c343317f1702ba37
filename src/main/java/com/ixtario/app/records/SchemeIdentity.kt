package com.ixtario.app.records

/**
 * Identifies a scheme by its ID, numeric version and name.
 */
data class SchemeIdentity(val id: String, val version: Int, val name: String)
