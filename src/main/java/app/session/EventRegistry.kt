/*
 * Stores session listeners, attributes, cached events and recorded fragment trees. The lists are
 * copy-on-write, so iteration walks a snapshot. The maps are synchronized, so each single map call
 * takes a lock, but multi-step sequences are not atomic.
 */
package app.session

import android.util.Pair
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList

class EventRegistry : SessionEventStore {

    @JvmField
    var version: Int = 0

    @JvmField
    var isIntegrationValid: Boolean = false

    @JvmField
    val startListeners = CopyOnWriteArrayList<Any?>()

    @JvmField
    val stopListeners = CopyOnWriteArrayList<Any?>()

    @JvmField
    val sessionListeners = CopyOnWriteArrayList<Any?>()

    @JvmField
    val errorListeners = CopyOnWriteArrayList<Any?>()

    @JvmField
    val screenListeners = CopyOnWriteArrayList<Any?>()

    @JvmField
    val gestureListeners = CopyOnWriteArrayList<Any?>()

    @JvmField
    val attributes: MutableMap<Any?, Any?> =
        Collections.synchronizedMap(HashMap<Any?, Any?>())

    @JvmField
    val eventsOnCache: MutableMap<Any?, Any?> =
        Collections.synchronizedMap(HashMap<Any?, Any?>())

    @JvmField
    val events = CopyOnWriteArrayList<Any?>()

    /** The fragment trees recorded per tagged fragment screen, oldest first. */
    @JvmField
    var queue: MutableList<FragmentDataAssociation?>? = CopyOnWriteArrayList()

    @JvmField
    val currentScreen: String = ""

    fun pairLatestWithCurrentScreen() {
        // Returns early when sessionListeners is empty or its last entry is null; a last entry
        // that is not a String throws on the cast.
        val latest = sessionListeners.lastOrNull() as String? ?: return
        Pair(latest, currentScreen)
    }
}
