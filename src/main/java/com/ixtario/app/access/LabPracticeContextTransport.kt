/*
 * Delegates every PracticeContextTransport member to a JsonPracticeContextTransport. Its factory
 * appends each request path to a fixed local base URL.
 */
package com.ixtario.app.access

import com.ixtario.app.records.JsonPracticeContextTransport
import com.ixtario.app.records.PracticeContextTransport
import java.net.HttpURLConnection
import java.net.URL

class LabPracticeContextTransport : PracticeContextTransport by JsonPracticeContextTransport({ path -> URL("http://127.0.0.1:55442$path").openConnection() as HttpURLConnection })
