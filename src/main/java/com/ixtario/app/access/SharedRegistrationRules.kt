/*
 * Pure checks for passwords, security codes and code durations used during registration.
 */
package com.ixtario.app.access

fun registrationPasswordsMatch(password: String, confirmation: String): Boolean {
    // The accepted length is 6 to 72 characters inclusive, so a 73-character password fails even
    // when it matches its confirmation.
    return 6 <= password.length &&
        password.length < 73 &&
        password == confirmation
}

/**
 * The checks run in order and the first failure is returned. The code and username are trimmed,
 * but the password is compared untrimmed and case-sensitively.
 */
fun securityCodeError(value: String, username: String, password: String): SecurityCodeError? {
    val code = value.trim()
    return when {
        !code.matches(Regex("^[A-Za-z0-9]{8,20}$")) -> SecurityCodeError.FORMAT
        code.equals(username.trim(), ignoreCase = true) -> SecurityCodeError.SAME_AS_USERNAME
        code == password -> SecurityCodeError.SAME_AS_PASSWORD
        else -> null
    }
}

fun motionCodeDuration(value: Any?): Int? {
    return (value as? Number)?.toDouble()?.let { duration ->
        if (duration.isInfinite() || duration.isNaN() || duration !in 0.0..3650.0) {
            null
        } else {
            val whole = duration.toInt()
            // Only whole numbers survive. For example, 30.0 gives 30, while 30.5 truncates to 30,
            // which is not equal to 30.5, so the result is null. A String input fails the Number
            // cast.
            whole.takeIf { duration == whole.toDouble() }
        }
    }
}
