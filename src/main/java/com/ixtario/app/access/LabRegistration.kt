/*
 * Holds a LabSession together with a LabAccess as one immutable value.
 */
package com.ixtario.app.access

class LabRegistration(
    val session: LabSession,
    val access: LabAccess,
)
