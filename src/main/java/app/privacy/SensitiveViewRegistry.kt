/*
 * Tracks which views must be occluded, combining views marked by hand, views found by automatic
 * scans and views excluded from both. Every change to the maps runs on the main thread, either
 * directly or posted through mainHandler. Queries from other threads post the work and block on a
 * latch for a short time. Manual marks are also kept as descriptors built from id, window and
 * child-index path, so applyManualDescriptors can mark the matching view again in a later view
 * hierarchy. Results come out as per-root RegistryEntry sets or as on-screen rectangles for
 * transitions.
 */
package app.privacy

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import app.session.OcclusionReporter
import app.transition.TransitionOcclusionRect
import java.util.WeakHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Manages the registry of sensitive views.
 *
 * Auto-detected views are stored as root view -> view -> metadata maps rather than keyed by
 * [SensitiveRoot].
 *
 * Every manually registered, excluded or auto-registered view gets an attach-state listener;
 * once it detaches, the view is dropped from the auto-detected maps.
 */
class SensitiveViewRegistry(
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) : SensitiveRegistry {

    /**
     * Views marked by hand, with their gesture flag; weak keys let a view be garbage-collected
     * without being unregistered.
     */
    private val manualViews = WeakHashMap<View, Meta>()
    /**
     * Used as a set: an excluded view is skipped by later auto scans and by descriptor
     * re-application until it is registered manually again.
     */
    private val excludedViews = WeakHashMap<View, Unit>()
    /**
     * Records which views already carry attachStateListener, so watchAttachState adds it at most
     * once per view.
     */
    private val attachListenedViews = WeakHashMap<View, Boolean>()
    /**
     * Outer key is a root view and the inner map holds the auto-detected views under it, so each
     * root's scan results are kept apart.
     */
    private val autoViews = WeakHashMap<View, WeakHashMap<View, Meta>>()
    /**
     * Holds only ids, strings and index lists rather than views, so entries outlive the views they
     * came from; insertion order sets the order applyManualDescriptors tries them in.
     */
    private val manualDescriptors = LinkedHashMap<ManualDescriptor, ManualDescriptorEntry>()

    /**
     * Drops auto results and listener bookkeeping only; manual views, exclusions and descriptors
     * stay. Clearing attachListenedViews is harmless because watchAttachState removes any existing
     * listener before adding it again.
     */
    override fun clear2() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            autoViews.clear()
            attachListenedViews.clear()
        } else {
            mainHandler.post {
                autoViews.clear()
                attachListenedViews.clear()
            }
        }
    }

    override fun registerAutoViews(root: SensitiveRoot, allAuto: Collection<View>) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Reuses the map from earlier scans of this root without clearing it, so entries add
            // up: a root with 3 stored views that is scanned with 2 new ones ends with 5, and
            // registered.size reports 5.
            val registered = autoViews.getOrPut(root.rootView) { WeakHashMap() }
            var excluded = 0

            for (view in allAuto) {
                when {
                    // Exclusion wins over detection; excluded views are only counted for the
                    // stats.
                    excludedViews.containsKey(view) -> excluded++
                    else -> {
                        registered[view] = Meta(blockGestures = false)
                        watchAttachState(view)
                    }
                }
            }

            // An empty map is removed so hasSensitiveViews does not look through empty entries.
            if (registered.isEmpty()) {
                autoViews.remove(root.rootView)
            }
            ScanStats.recordSnapshot(root, allAuto.size, registered.size, excluded)

        } else {
            // Same steps as the main-thread branch, deferred; the view collection is read only
            // when the post runs.
            mainHandler.post {
                val registered = autoViews.getOrPut(root.rootView) { WeakHashMap() }
                var excluded = 0
                for (view in allAuto) {
                    when {
                        excludedViews.containsKey(view) -> excluded++
                        else -> {
                            registered[view] = Meta(blockGestures = false)
                            watchAttachState(view)
                        }
                    }
                }
                if (registered.isEmpty()) {
                    autoViews.remove(root.rootView)
                }
                ScanStats.recordSnapshot(root, allAuto.size, registered.size, excluded)
            }
        }
    }

    override fun registerManualView(view: View, blockGestures: Boolean) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // A manual mark overrides an earlier exclusion of the same view.
            excludedViews.remove(view)
            manualViews[view] = Meta(blockGestures)
            // Saves a descriptor so an equal view in a later hierarchy can be marked again by
            // applyManualDescriptors.
            updateDescriptor(view, blockGestures)
            watchAttachState(view)
            // The session's occlusion timeline records the marked view.
            OcclusionReporter.onOccludedViewMarked(view)
        } else {
            mainHandler.post {
                excludedViews.remove(view)
                manualViews[view] = Meta(blockGestures)
                updateDescriptor(view, blockGestures)
                watchAttachState(view)
                OcclusionReporter.onOccludedViewMarked(view)
            }
        }
    }

    override fun excludeView(view: View) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Exclusion removes the view from every source: manual, every root's auto map and the
            // stored descriptor that matches it.
            manualViews.remove(view)
            excludedViews[view] = Unit
            for (auto in autoViews.values) {
                auto.remove(view)
            }
            removeDescriptor(view)
            watchAttachState(view)
        } else {
            mainHandler.post {
                manualViews.remove(view)
                excludedViews[view] = Unit
                for (auto in autoViews.values) {
                    auto.remove(view)
                }
                removeDescriptor(view)
                watchAttachState(view)
            }
        }
    }

    override fun entriesFor(root: SensitiveRoot): Set<RegistryEntry> {
        return if (Looper.myLooper() == Looper.getMainLooper()) {
            collectSnapshot(root)
        } else {
            // Off the main thread the caller waits for the main thread to build the snapshot,
            // because the maps are only safe to read there.
            val latch = CountDownLatch(1)
            var result: Set<RegistryEntry> = emptySet()
            mainHandler.post {
                result = collectSnapshot(root)
                latch.countDown()
            }
            try {
                // On timeout this returns whatever result holds, which is the empty set unless the
                // posted block has already run.
                if (!latch.await(SNAPSHOT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    Log.w(TAG, "SensitiveViewRegistryImpl: Timeout waiting for main-thread snapshot")
                }
            } catch (e: InterruptedException) {
                Log.w(TAG, "SensitiveViewRegistryImpl: Snapshot interrupted", e)
                // Restores the interrupt flag that catching InterruptedException cleared, so
                // callers can still see it.
                Thread.currentThread().interrupt()
            }
            result
        }
    }

    override fun hasSensitiveViews(): Boolean {
        // Returns true as soon as any manual view or any non-empty auto map is found; views are
        // not checked for attachment here.
        if (manualViews.isNotEmpty()) return true
        for (registered in autoViews.values) {
            if (registered.isNotEmpty()) return true
        }
        return false
    }

    override fun getSensitiveRects(): List<TransitionOcclusionRect> {
        return if (Looper.myLooper() == Looper.getMainLooper()) {
            collectRects()
        } else {
            // Same blocking pattern as entriesFor, with the same 100 ms limit and an empty list on
            // timeout.
            val latch = CountDownLatch(1)
            var result: List<TransitionOcclusionRect> = emptyList()
            mainHandler.post {
                result = collectRects()
                latch.countDown()
            }
            try {
                if (!latch.await(SNAPSHOT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    Log.w(TAG, "SensitiveViewRegistryImpl: Timeout waiting for transition rects")
                }
            } catch (e: InterruptedException) {
                Log.w(TAG, "SensitiveViewRegistryImpl: Transition rects interrupted", e)
                Thread.currentThread().interrupt()
            }
            result
        }
    }

    override fun applyManualDescriptors(root: View) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Only a ViewGroup can be searched for descriptor targets, so other roots are ignored.
            val rootGroup = root as? ViewGroup ?: return
            if (manualDescriptors.isEmpty()) return
            // The root's signature and window type are worked out once and then compared with
            // every stored descriptor.
            val signature = ContextSignature.signatureOf(rootGroup.context)
            val rootType = rootGroup.layoutParams.let { it as? WindowManager.LayoutParams }?.type
            for (entry in manualDescriptors.values) {
                if (!entry.descriptor.matchesSignature(signature, rootType)) continue
                val target = entry.descriptor.findView(rootGroup) ?: continue
                if (excludedViews.containsKey(target)) continue
                // A view that is already manual keeps its current gesture flag rather than taking
                // the descriptor's.
                if (manualViews.containsKey(target)) continue
                manualViews[target] = Meta(entry.blockGestures)
                watchAttachState(target)
            }
        } else {
            mainHandler.post {
                // return@post leaves only the posted block, matching the plain return in the
                // main-thread branch.
                val rootGroup = root as? ViewGroup ?: return@post
                if (manualDescriptors.isEmpty()) return@post
                val signature = ContextSignature.signatureOf(rootGroup.context)
                val rootType = rootGroup.layoutParams.let { it as? WindowManager.LayoutParams }?.type
                for (entry in manualDescriptors.values) {
                    if (!entry.descriptor.matchesSignature(signature, rootType)) continue
                    val target = entry.descriptor.findView(rootGroup) ?: continue
                    if (excludedViews.containsKey(target)) continue
                    if (manualViews.containsKey(target)) continue
                    manualViews[target] = Meta(entry.blockGestures)
                    watchAttachState(target)
                }
            }
        }
    }

    private fun watchAttachState(view: View) {
        try {
            // put returns the previous value, so the listener is touched only when the view was
            // not yet recorded. Removing before adding keeps a single copy even if the view still
            // has the listener from before clear2 or a detach.
            if (attachListenedViews.put(view, true) != true) {
                view.removeOnAttachStateChangeListener(attachStateListener)
                view.addOnAttachStateChangeListener(attachStateListener)
            }
        } catch (_: Exception) {
        }
    }

    private fun collectSnapshot(root: SensitiveRoot): Set<RegistryEntry> {
        // Counts every manual view under this root, attached or not, for the stats; the entries
        // below keep only attached views.
        var manualRegistered = 0
        for (key in manualViews.keys) {
            if (isInRoot(key, root)) manualRegistered++
        }
        val autoRegistered = autoViews[root.rootView]
        val list = LinkedHashSet<RegistryEntry>()
        for ((view, meta) in manualViews) {
            if (!isInRoot(view, root)) continue
            if (!view.isAttachedToWindow) continue
            list.add(
                RegistryEntry(
                    view = view,
                    source = ViewDetectionMode.MANUAL,
                    blockGestures = meta.blockGestures
                )
            )
        }
        if (autoRegistered != null) {
            for ((view, meta) in autoRegistered) {
                // A view that is both manual and auto appears once, as MANUAL with its manual
                // gesture flag.
                if (manualViews.containsKey(view)) continue
                if (!view.isAttachedToWindow) continue

                list.add(
                    RegistryEntry(
                        view = view,
                        source = ViewDetectionMode.AUTO,
                        blockGestures = meta.blockGestures
                    )
                )
            }
        }
        // Manual entries come first, since the LinkedHashSet keeps the order they were added.
        val result = list.toSet()
        ScanStats.recordEmpty(
            root,
            manualRegistered,
            autoRegistered?.size ?: 0
        )
        return result
    }

    /**
     * Collects rectangles across every root, not just one, and uses screen coordinates so they can
     * be compared across windows.
     */
    private fun collectRects(): List<TransitionOcclusionRect> {
        val list: MutableList<TransitionOcclusionRect> = ArrayList()
        // One buffer is reused for every getLocationOnScreen call; its values are copied into each
        // Rect right away.
        val coords = IntArray(2)

        for ((view, meta) in manualViews) {
            try {
                // isShown also needs every ancestor visible, while the visibility check covers the
                // view itself.
                if (!view.isShown || view.visibility != View.VISIBLE) continue
                if (!view.isAttachedToWindow) continue
                view.getLocationOnScreen(coords)
                val w = view.width
                val h = view.height
                // For a view at screen (10, 20) that is 100 by 50, the rect is (10, 20, 110, 70);
                // views with zero or negative size give no rect.
                if (w > 0 && h > 0) {
                    list.add(
                        TransitionOcclusionRect(
                            rect = Rect(coords[0], coords[1], coords[0] + w, coords[1] + h),
                            blockGestures = meta.blockGestures
                        )
                    )
                }
            } catch (_: Exception) {
            }
        }

        for (registered in autoViews.values) {
            for ((view, meta) in registered) {
                // Views that are also manual were already added with their manual flag in the
                // first loop.
                if (manualViews.containsKey(view)) continue
                try {
                    if (!view.isShown || view.visibility != View.VISIBLE) continue
                    if (!view.isAttachedToWindow) continue
                    view.getLocationOnScreen(coords)
                    val w = view.width
                    val h = view.height
                    if (w > 0 && h > 0) {
                        list.add(
                            TransitionOcclusionRect(
                                rect = Rect(coords[0], coords[1], coords[0] + w, coords[1] + h),
                                blockGestures = meta.blockGestures
                            )
                        )
                    }
                } catch (_: Exception) {
                }
            }
        }
        return list
    }

    /**
     * A view is in the root when its topmost ancestor is that root's view; any exception counts as
     * not in it.
     */
    private fun isInRoot(view: View, root: SensitiveRoot): Boolean {
        return try {
            view.rootView == root.rootView
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Gesture-blocking flag kept for each registered view.
     */
    private data class Meta(val blockGestures: Boolean)

    private fun updateDescriptor(view: View, blockGestures: Boolean) {
        /**
         * No descriptor can be built when the view's root is not a ViewGroup; nothing is stored
         * then.
         */
        val descriptor = ManualDescriptor.fromView(view) ?: return
        val existing = manualDescriptors[descriptor]
        /**
         * Updates the entry in place when an equal descriptor exists, so its place in the
         * insertion order is kept.
         */
        if (existing != null) {
            existing.blockGestures = blockGestures
        } else {
            manualDescriptors[descriptor] = ManualDescriptorEntry(descriptor, blockGestures)
        }
    }

    private fun removeDescriptor(view: View) {
        // Removes the stored descriptor that equals one rebuilt from the view's current position.
        val descriptor = ManualDescriptor.fromView(view) ?: return
        manualDescriptors.remove(descriptor)
    }

    /**
     * Describes where a manually marked view sits, so a matching view can be found again in a
     * later hierarchy.
     */
    private class ManualDescriptor internal constructor(
        private val viewId: Int,
        private val contextSignature: String?,
        private val windowType: Int?,
        private val hierarchyPath: List<Int>?,
        private val viewClassName: String?,
    ) {

        /**
         * A null signature or window type in the descriptor matches any root.
         */
        fun matchesSignature(signature: String?, rootType: Int?): Boolean {
            if (contextSignature != null && contextSignature != signature) return false
            if (windowType != null && windowType != rootType) return false
            return true
        }

        /**
         * Tries the id first and checks its class name, then falls back to the child-index path.
         * For the path [1, 0], it takes the root's child at index 1, then that view's child at
         * index 0.
         */
        fun findView(rootGroup: ViewGroup): View? {
            if (viewId != View.NO_ID) {
                val candidate = rootGroup.findViewById<View>(viewId)
                if (candidate != null && matchesClassName(candidate)) {
                    return candidate
                }
            }
            val path = hierarchyPath ?: return null
            // An empty path stands for the root itself.
            if (path.isEmpty()) {
                if (!matchesClassName(rootGroup)) return null
                return rootGroup
            }
            var current: View = rootGroup
            for (index in path) {
                val parent = current as? ViewGroup ?: return null
                // The path fails if the hierarchy no longer has a child at that index.
                if (index < 0 || index >= parent.childCount) return null
                current = parent.getChildAt(index)
            }
            if (!matchesClassName(current)) return null
            return current
        }

        private fun matchesClassName(view: View): Boolean {
            // With no class name recorded, any class matches.
            val expected = viewClassName ?: return true
            return view.javaClass.name == expected
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ManualDescriptor) return false
            // When both sides have an id, path and class name are ignored. hashCode leaves them
            // and the id out in every case.
            if (viewId != View.NO_ID && other.viewId != View.NO_ID) {
                return viewId == other.viewId &&
                        contextSignature == other.contextSignature &&
                        windowType == other.windowType
            }
            return contextSignature == other.contextSignature &&
                    windowType == other.windowType &&
                    hierarchyPath == other.hierarchyPath &&
                    viewClassName == other.viewClassName
        }

        override fun hashCode(): Int {
            val signatureHash = contextSignature?.hashCode() ?: 0
            // Equal descriptors always share signature and window type, so they always get the
            // same hash code. With no signature and window type 2, the hash is 0 * 31 + 2 = 2.
            return signatureHash * 31 + (windowType ?: 0)
        }

        override fun toString(): String {
            return "ManualDescriptor(viewId=$viewId, contextSignature=$contextSignature, " +
                    "windowType=$windowType, hierarchyPath=$hierarchyPath, viewClassName=$viewClassName)"
        }

        companion object {

            fun fromView(view: View): ManualDescriptor? {
                // The descriptor is built against the view's current topmost ancestor, which must
                // be a ViewGroup.
                val root = view.rootView
                val rootGroup = root as? ViewGroup ?: return null
                val signature = ContextSignature.signatureOf(rootGroup.context)
                val rootType = rootGroup.layoutParams.let { it as? WindowManager.LayoutParams }?.type
                // The root itself gets an empty path; a view whose parent chain never reaches the
                // root gets null, leaving only its id for findView.
                val hierarchy: List<Int>? = if (rootGroup === view) {
                    emptyList()
                } else {
                    buildHierarchyPath(rootGroup, view)
                }
                return ManualDescriptor(
                    viewId = view.id,
                    contextSignature = signature,
                    windowType = rootType,
                    hierarchyPath = hierarchy,
                    viewClassName = view.javaClass.name
                )
            }

            /**
             * Walks from the target up to the root, recording each view's index in its parent,
             * then reverses the list. For a target that is child 0 of a group which is child 2 of
             * the root, it collects [0, 2] and returns [2, 0].
             */
            private fun buildHierarchyPath(root: ViewGroup, target: View): List<Int>? {
                val path = ArrayList<Int>()
                var current: View? = target
                while (current != null && current !== root) {
                    // A parent that is not a ViewGroup, or a chain that ends before the root,
                    // gives no path.
                    val parent = current.parent as? ViewGroup ?: return null
                    val index = parent.indexOfChild(current)
                    if (index == -1) return null
                    path.add(index)
                    current = parent
                }
                if (current !== root) return null
                path.reverse()
                return path
            }
        }
    }

    /**
     * blockGestures is mutable so a repeat manual registration can change the flag without
     * replacing the entry.
     */
    private data class ManualDescriptorEntry(
        val descriptor: ManualDescriptor,
        var blockGestures: Boolean
    )

    /**
     * A single shared instance, so the remove-then-add in watchAttachState finds and replaces the
     * same listener on each view.
     */
    private val attachStateListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}

        /**
         * Detach removes the view only from the auto maps. Manual marks and exclusions stay, so
         * they still apply if the view is attached again.
         */
        override fun onViewDetachedFromWindow(v: View) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                removeDetachedAuto(v)
            } else {
                mainHandler.post { removeDetachedAuto(v) }
            }
        }
    }

    /**
     * Removing the bookkeeping entry lets a later registration attach the listener again.
     */
    private fun removeDetachedAuto(view: View) {
        for (auto in autoViews.values) {
            auto.remove(view)
        }
        attachListenedViews.remove(view)
    }

    private companion object {
        private const val TAG = "SensitiveViewRegistry"
        /**
         * Maximum time a caller off the main thread waits in entriesFor or getSensitiveRects
         * before taking the fallback empty result.
         */
        private const val SNAPSHOT_TIMEOUT_MS = 100L
    }
}
