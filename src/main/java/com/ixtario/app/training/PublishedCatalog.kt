package com.ixtario.app.training

/**
 * From fetchPublishedCatalog, revision is positive and no action ID repeats a built-in.
 */
data class PublishedCatalog(val revision: Int, val actions: List<ActionCard>)
