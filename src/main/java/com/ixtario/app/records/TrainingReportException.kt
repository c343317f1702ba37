package com.ixtario.app.records

import java.io.IOException

/**
 * A report request answered with a non-2xx HTTP [status].
 */
class TrainingReportException(val status: Int) : IOException("Training report failed: HTTP $status")
