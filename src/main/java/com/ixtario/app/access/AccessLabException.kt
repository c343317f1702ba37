/*
 * An IOException whose message is the code. The status defaults to 0 and retryable defaults to
 * true.
 */
package com.ixtario.app.access

import java.io.IOException

class AccessLabException(val code: String, val status: Int = 0, val retryable: Boolean = true) : IOException(code)
