/*
 * Posts record fields with a token, and network failures throw IOException.
 */
package com.ixtario.app.records

import java.io.IOException

interface RecordTransport {
    @Throws(IOException::class)
    fun post(
        token: String,
        fields: Map<String, Any>,
    ): SyncResponse
}
