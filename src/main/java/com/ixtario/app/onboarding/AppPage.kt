/*
 * Pages the navigation state can show, with HOME as the default.
 */
package com.ixtario.app.onboarding

internal enum class AppPage { HOME, DISCOVER, RECORDS, PROFILE, DETAIL, ACCOUNT, ASSESSMENT, TRAINING }
