package composeprovider

import gesture.GestureListener
import roots.RootData

/** The compose screen actions of a window root, keys prefixed by a screen tag. */
interface ComposeScreenActionProvider {
    fun screenActions(root: RootData, screenTag: String): List<GestureListener>
}
