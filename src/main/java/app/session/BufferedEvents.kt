package app.session

import org.json.JSONArray

/** The event [items] buffered before a session starts; a start that passes its checks empties them. */
class BufferedEvents {
    @JvmField var items: JSONArray = JSONArray()
}
