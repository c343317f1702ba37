package com.ixtario.app.records

import org.json.JSONObject

/**
 * Identifies a scheme by its ID, numeric version and name.
 */
data class SchemeIdentity(val id: String, val version: Int, val name: String)

/**
 * Reads the "scheme" object of a lesson or assignment row; a missing key or a value of another
 * type throws.
 */
internal fun JSONObject.schemeOf(): SchemeIdentity = getJSONObject("scheme").run {
    SchemeIdentity(this["id"] as String, this["version"] as Int, this["name"] as String)
}
