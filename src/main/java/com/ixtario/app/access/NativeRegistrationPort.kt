/*
 * Declares the backend operations that a code registration runs through. It starts by previewing
 * the code and checking legal consent, then obtains a LabSession, and later calls activate the
 * code, handle consent and set up the device on that session.
 */
package com.ixtario.app.access

interface NativeRegistrationPort {
    fun preview(code: String): LabCodePreview
    fun checkLegal(consent: SharedRegistrationConsent)
    fun createIdentity(attempt: CodeRegistrationAttempt): LabSession
    fun authenticate(username: String, password: String): LabSession
    fun ensureProfile(session: LabSession, attempt: CodeRegistrationAttempt): LabSession
    fun activate(session: LabSession, codeId: String)
    /**
     * A state with revision 0 means no consent has been recorded yet.
     */
    fun readConsent(session: LabSession): MotionConsentState
    fun saveConsent(session: LabSession, write: MotionConsentWrite): MotionConsentState
    fun registerDevice(session: LabSession)
    fun access(session: LabSession): LabAccess
}
