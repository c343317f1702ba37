/*
 * Posts a training record by passing the token and fields to postRecord, along with a factory that
 * opens a connection to a fixed local records endpoint.
 */
package com.ixtario.app.access

import com.ixtario.app.records.RecordTransport
import com.ixtario.app.records.SyncResponse
import com.ixtario.app.records.postRecord
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class LabRecordTransport : RecordTransport {
  /**
   * IOException from postRecord or from opening the connection reaches the caller.
   */
  @Throws(IOException::class)
  override fun post(token: String, fields: Map<String, Any>): SyncResponse =
    postRecord(token, fields) { URL("http://127.0.0.1:55442/v1/training-records").openConnection() as HttpURLConnection }
}
