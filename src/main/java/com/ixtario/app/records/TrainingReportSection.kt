/*
 * Holds one parsed report section; the title is null for text that comes before any recognised
 * heading.
 */
package com.ixtario.app.records

data class TrainingReportSection(val title: String?, val text: String)
