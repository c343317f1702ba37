package com.ixtario.app.access

class SharedRegistrationProfile private constructor(
    val age: Int,
    val gender: String,
    val educationYears: Int
) {
    companion object {
        /**
         * The digit regexes run first, which caps age at three digits and education at two, so
         * toIntOrNull cannot overflow. The ranges are checked after that: "131" passes the regex
         * but fails 0..130, so the result is null. Gender must be exactly lowercase "male" or
         * "female".
         */
        fun fromInput(age: String, gender: String, educationYears: String): SharedRegistrationProfile? {
            if (!age.matches(Regex("^[0-9]{1,3}$")) || !educationYears.matches(Regex("^[0-9]{1,2}$"))) {
                return null
            }
            val parsedAge = age.toIntOrNull()?.takeIf { it in 0..130 } ?: return null
            val parsedEducation = educationYears.toIntOrNull()?.takeIf { it in 0..40 } ?: return null
            if (gender !in setOf("male", "female")) return null
            return SharedRegistrationProfile(parsedAge, gender, parsedEducation)
        }
    }
}
