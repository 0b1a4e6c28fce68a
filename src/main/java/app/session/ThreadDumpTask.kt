/*
 * When invoked, snapshots every live thread as JSON, with a title, a state and backtrace frame
 * strings for each. The object for the given thread is also returned on its own. The full array is
 * returned too, together with the top stack frame of that thread.
 */
package app.session

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ThreadDumpTask internal constructor(private val thread: Thread) :
    () -> Pair<JSONObject, JsonParsedThread> {

    override fun invoke(): Pair<JSONObject, JsonParsedThread> {
        val threadsJson = JSONArray()
        var crashedThreadJson: JSONObject? = null
        var lastState = ""

        // The stack traces are taken once, so threads that start or end later are not included.
        for ((key, value) in Thread.getAllStackTraces()) {
            try {
                val threadJson = JSONObject().apply {
                    put("title", key.name)
                    put("state", key.state)
                    val backtrace = JSONArray()
                    for (frame in value) {
                        backtrace.put(frame.toString())
                    }
                    put("backtrace", backtrace)
                }
                if (key == thread) {
                    crashedThreadJson = threadJson
                    // A thread with an empty stack leaves the top frame as an empty string.
                    if (value.isNotEmpty()) {
                        lastState = value[0].toString()
                    }
                }
                threadsJson.put(threadJson)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // If the given thread was missing from the snapshot, its object is built from its own
        // stack, but it is not added to the array and the top frame stays empty.
        crashedThreadJson = crashedThreadJson ?: JSONObject().apply {
            put("title", thread.name)
            put("state", thread.state)
            val backtrace = JSONArray()
            for (frame in thread.stackTrace) {
                backtrace.put(frame.toString())
            }
            put("backtrace", backtrace)
        }

        return Pair(crashedThreadJson, JsonParsedThread(threadsJson, lastState))
    }
}
