/*
 * Failure reasons for securityCodeError, one for each check.
 */
package com.ixtario.app.access

enum class SecurityCodeError { FORMAT, SAME_AS_USERNAME, SAME_AS_PASSWORD }
