/*
 * Splits a free-text training report into sections under five fixed headings and checks whether a
 * report is complete. trainingReportSections scans the lines once and closes the running section
 * whenever a heading line appears. isCompleteTrainingReport then needs every heading exactly once,
 * in list order, each with non-blank text.
 */
package com.ixtario.app.records

private val reportTitles = listOf("本次概览", "值得肯定", "可以留意", "下次练习", "练后放松")

fun trainingReportSections(report: String): List<TrainingReportSection> = buildList {
    var sectionTitle: String? = null
    val lines = mutableListOf<String>()
    fun flush() {
        // Blank lines are never stored, so a heading followed only by blank lines gives a section
        // with empty text.
        if (sectionTitle != null || lines.isNotEmpty()) add(TrainingReportSection(sectionTitle, lines.joinToString("\n").trim()))
        lines.clear()
    }
    report.lineSequence().forEach { raw ->
        val line = raw.trim()
        val title = line.removePrefix("### ").removePrefix("## ").removePrefix("# ")
            .replace("**", "")
            .trim()
            .removeSuffix("：")
            .removeSuffix(":")
        if (title in reportTitles) {
            flush()
            sectionTitle = title
        } else if (line.isNotBlank()) {
            lines.add(line)
        }
    }
    flush()
}

fun isCompleteTrainingReport(sections: List<TrainingReportSection>): Boolean {
    val titled = sections.filter { it.title != null }
    return titled.map { it.title } == reportTitles && titled.all { it.text.isNotBlank() }
}
