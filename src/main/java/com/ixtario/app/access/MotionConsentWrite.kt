/*
 * Consent payload carrying a request id and the next revision, built by consentWrite.
 */
package com.ixtario.app.access

class MotionConsentWrite(
    val requestId: String,
    val revision: Int,
    val version: String,
    val documents: Map<String, String>,
    val choices: Map<String, Boolean>,
)
