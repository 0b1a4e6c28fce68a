/*
 * Moves string entries from the registry's listener lists into screenListeners and maps each entry
 * to the current screen. Error entries move on every flush, but session and stop entries move only
 * on the first flush. After a flush, the error entries are kept in pendingList and cleared from
 * the registry.
 */
package app.session

import java.util.concurrent.CopyOnWriteArrayList

internal class IgnoreListController(val stateHolder: EventRegistry) {
    
    val ignoreA = CopyOnWriteArrayList<String>()
    val ignoreB = CopyOnWriteArrayList<String>()
    val pendingList = CopyOnWriteArrayList<String>()
    
    var pendingFlushed = false
    
    fun flushPendingLists() {
        val aList = ArrayList<String>()
        aList.addAll(stateHolder.errorListeners.filterIsInstance<String>())
        
        val bList = ArrayList<String>()
        // Nothing in this class resets pendingFlushed, so flushes after the first carry only error
        // entries.
        if (!pendingFlushed) {
            bList.addAll(stateHolder.sessionListeners.filterIsInstance<String>())
            bList.addAll(stateHolder.stopListeners.filterIsInstance<String>())
            pendingFlushed = true
        }
        
        aList.addAll(bList)
        
        if (aList.size > 0) {
            addToIgnoreList(aList)
        }
        
        pendingList.clear()
        pendingList.addAll(stateHolder.errorListeners.filterIsInstance<String>())
        // Non-string error entries are removed by this clear without being copied anywhere.
        stateHolder.errorListeners.clear()
    }
    
    fun addToIgnoreList(list: ArrayList<String>) {
        stateHolder.screenListeners.addAll(list)
        for (hash in list) {
            // A duplicate entry overwrites its earlier mapping with the same current screen.
            stateHolder.eventsOnCache[hash] = stateHolder.currentScreen
        }
    }
}
