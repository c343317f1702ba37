/*
 * Lists the legal documents, each with a display title and a file name.
 */
package com.ixtario.app.ui

enum class MotionLegalDocument(val title: String, val file: String) {
    TERMS("用户协议", "terms"),
    PRIVACY("隐私政策", "privacy");

    companion object { const val VERSION = "2026-11-03-v3" }
}
