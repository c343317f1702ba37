/*
 * Holds a document version and three acceptance flags.
 */
package com.ixtario.app.access

class SharedRegistrationConsent(
    val documentVersion: String,
    val termsAccepted: Boolean,
    val privacyAccepted: Boolean,
    val sensitiveAccepted: Boolean,
)
