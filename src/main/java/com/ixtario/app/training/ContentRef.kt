/*
 * Pairs a string id with an integer version as one immutable value.
 */
package com.ixtario.app.training

/**
 * Equality compares both fields, so the same id with different versions never matches.
 */
data class ContentRef(val id: String, val version: Int)
