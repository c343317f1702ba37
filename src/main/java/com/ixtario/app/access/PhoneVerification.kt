/*
 * Pairs a LabSession with a flag that tells whether phone verification completed.
 */
package com.ixtario.app.access

class PhoneVerification(val session: LabSession, val complete: Boolean)
