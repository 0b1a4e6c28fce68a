package composeprovider

import roots.RootData

/** Picks the window roots that hold compose content. */
interface ComposeRootsProvider {
    fun composeRoots(roots: List<RootData>): List<RootData>
}
