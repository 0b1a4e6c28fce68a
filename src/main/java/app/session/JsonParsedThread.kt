package app.session

import org.json.JSONArray

/** Threads parsed from JSON together with the top of the stack. */
data class JsonParsedThread(val threads: JSONArray, val topOfStack: String)
