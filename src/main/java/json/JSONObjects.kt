package json

import org.json.JSONObject

/**
 * The string under [key], or "" when the key is missing or holds JSON null (where optString gives
 * the text "null").
 */
fun JSONObject.optStringValue(key: String): String = if (isNull(key)) "" else optString(key, "")
