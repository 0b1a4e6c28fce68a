/*
 * Holds every input for one frame capture: the activity, its window roots, scaling, Compose
 * rectangles, resource requirements, occlusion settings and screen naming, plus a list of
 * CaptureWindow objects paired with the roots. Callers build it either from a raw root list or
 * from a CaptureWindowSet. The second way delegates to the first and then swaps in the set's own
 * windows. copy and updateCaptureWindows keep captureWindows lined up with viewRoots by object
 * identity. The name helpers derive one display name and a deduplicated list of candidate names.
 * Equality, hashing and toString cover the sixteen constructor values but never captureWindows.
 */
package app.capture

import android.app.Activity
import android.os.Build
import roots.RootData
import app.transition.TransitionOcclusionSnapshot

/**
 * The primary constructor accepts raw roots and gives each one a freshly created CaptureWindow,
 * unless the secondary constructor or copy replaces the list afterwards.
 */
class CaptureRequest(
    val activity: Activity,
    viewRoots: List<RootData>,
    val scalingFactor: Float,
    val hasComposePopups: Boolean,
    val targetApi: Int,
    val composeComponents: List<ComposeRectSnapshot>,
    val requirements: ResourceRequirements,
    val occlusionPreferences: OcclusionConfig,
    val screenTagName: String?,
    val occlusionScreenName: String?,
    val previousScreenName: String?,
    val occlusionAliases: List<String>,
    val transitionOcclusionSnapshot: TransitionOcclusionSnapshot?,
    val occlusionSnapshotProvider: CaptureStrategy?,
    val screenContextId: Long?,
    val isScreenContextStable: Boolean
) {
    /**
     * This is a defensive copy, so later changes to the caller's list cannot alter this request,
     * while the elements stay the same RootData instances that the identity checks compare.
     */
    val viewRoots: List<RootData> = viewRoots.toList()

    /**
     * Creates one window per root, in root order, so index i here pairs with index i of viewRoots.
     */
    var captureWindows: List<CaptureWindow> = this.viewRoots.map { rootData ->
        CaptureWindow(rootData)
    }
        /**
         * With a private setter, only the secondary constructor, copy and updateCaptureWindows can
         * replace the list.
         */
        private set

    /**
     * Derives viewRoots from the set's windows and then keeps those CaptureWindow objects instead
     * of new ones. targetApi defaults to the running device's SDK level.
     */
    constructor(
        activity: Activity,
        captureWindowSet: CaptureWindowSet,
        scalingFactor: Float = 1f,
        hasComposePopups: Boolean = false,
        targetApi: Int = Build.VERSION.SDK_INT,
        composeComponents: List<ComposeRectSnapshot> = emptyList(),
        requirements: ResourceRequirements = ResourceRequirements.FACTORY(),
        occlusionPreferences: OcclusionConfig = OcclusionConfig(),
        screenTagName: String? = null,
        occlusionScreenName: String? = null,
        previousScreenName: String? = null,
        occlusionAliases: List<String> = emptyList(),
        transitionOcclusionSnapshot: TransitionOcclusionSnapshot? = null,
        occlusionSnapshotProvider: CaptureStrategy? = null,
        screenContextId: Long? = null,
        isScreenContextStable: Boolean = true
    ) : this(
        activity = activity,
        viewRoots = captureWindowSet.windows.map { captureWindow -> captureWindow.rootData },
        scalingFactor = scalingFactor,
        hasComposePopups = hasComposePopups,
        targetApi = targetApi,
        composeComponents = composeComponents,
        requirements = requirements,
        occlusionPreferences = occlusionPreferences,
        screenTagName = screenTagName,
        occlusionScreenName = occlusionScreenName,
        previousScreenName = previousScreenName,
        occlusionAliases = occlusionAliases,
        transitionOcclusionSnapshot = transitionOcclusionSnapshot,
        occlusionSnapshotProvider = occlusionSnapshotProvider,
        screenContextId = screenContextId,
        isScreenContextStable = isScreenContextStable
    ) {
        // Runs after the primary initializer and discards the windows it built; the set's list is
        // copied, not shared.
        captureWindows = captureWindowSet.windows.toList()
    }

    /**
     * Builds a new request through the primary constructor, which creates fresh windows, and then
     * keeps the current windows only when the roots are the same objects in the same order. For
     * example, copy(scalingFactor = 0.5f) keeps the windows, while copy(viewRoots = listOf(a)) on
     * roots [a, b] gets new ones.
     */
    fun copy(
        activity: Activity = this.activity,
        viewRoots: List<RootData> = this.viewRoots,
        scalingFactor: Float = this.scalingFactor,
        hasComposePopups: Boolean = this.hasComposePopups,
        targetApi: Int = this.targetApi,
        composeComponents: List<ComposeRectSnapshot> = this.composeComponents,
        requirements: ResourceRequirements = this.requirements,
        occlusionPreferences: OcclusionConfig = this.occlusionPreferences,
        screenTagName: String? = this.screenTagName,
        occlusionScreenName: String? = this.occlusionScreenName,
        previousScreenName: String? = this.previousScreenName,
        occlusionAliases: List<String> = this.occlusionAliases,
        transitionOcclusionSnapshot: TransitionOcclusionSnapshot? = this.transitionOcclusionSnapshot,
        occlusionSnapshotProvider: CaptureStrategy? = this.occlusionSnapshotProvider,
        screenContextId: Long? = this.screenContextId,
        isScreenContextStable: Boolean = this.isScreenContextStable
    ): CaptureRequest {
        val copied = CaptureRequest(
            activity,
            viewRoots,
            scalingFactor,
            hasComposePopups,
            targetApi,
            composeComponents,
            requirements,
            occlusionPreferences,
            screenTagName,
            occlusionScreenName,
            previousScreenName,
            occlusionAliases,
            transitionOcclusionSnapshot,
            occlusionSnapshotProvider,
            screenContextId,
            isScreenContextStable
        )
        // Keep the current capture windows when the very same view roots are reused
        if (sameRoots(viewRoots, this.viewRoots)) {
            // Assigns the same list instance, so both requests refer to identical CaptureWindow
            // objects until either one calls updateCaptureWindows.
            copied.captureWindows = captureWindows
        }
        return copied
    }

    /**
     * Returns the first of occlusionScreenName, screenTagName and the activity's simple class name
     * that is non-blank after trimming. If all three are blank, the elvis returns the raw simple
     * name. For example, "  " and " Home " give "Home".
     */
    fun getScreenName(): String {
        return firstNonBlank(
            occlusionScreenName,
            screenTagName,
            activity.javaClass.simpleName
        ) ?: activity.javaClass.simpleName
    }

    /**
     * Collects the screen name, tag, previous name and aliases in that order, trims them, drops
     * nulls and blanks, and removes duplicates while keeping the first occurrence; the comparison
     * is case-sensitive. For example, tag " Home ", no previous name and aliases ["home", "Home "]
     * give ["Home", "home"].
     */
    fun getNonBlankNames(): List<String> {
        return buildList {
            add(getScreenName())
            add(screenTagName)
            add(previousScreenName)
            addAll(occlusionAliases)
        }.mapNotNull { name -> name?.trim()?.takeIf { nonBlankName -> nonBlankName.isNotBlank() } }
            .distinct()
    }

    /**
     * Replaces the windows on this same request and returns it for chaining; it does not create a
     * copy. The list must have the same size as viewRoots, and each window's rootData must be the
     * very object at the same index, otherwise require throws IllegalArgumentException. An empty
     * list passes only when there are no roots.
     */
    fun updateCaptureWindows(windows: List<CaptureWindow>): CaptureRequest {
        // Verify that the provided windows correspond exactly to the view roots of this request
        require(
            windows.size == viewRoots.size &&
                    windows.indices.all { index -> windows[index].rootData === viewRoots[index] }
        ) { "Capture windows must match the request view roots" }
        
        // Copies the list so later changes by the caller cannot break the pairing that was just
        // checked.
        captureWindows = windows.toList()
        return this
    }

    /**
     * Returns the trimmed first usable value, or null when every value is null or blank.
     */
    private fun firstNonBlank(vararg values: String?): String? {
        return values.firstNotNullOfOrNull { value ->
            value?.trim()?.takeIf { trimmed -> trimmed.isNotBlank() }
        }
    }

    /**
     * Compares with === element by element, so equal but distinct RootData objects, or the same
     * roots in another order, count as different.
     */
    private fun sameRoots(first: List<RootData>, second: List<RootData>): Boolean {
        return first.size == second.size && first.indices.all { index -> first[index] === second[index] }
    }

    /**
     * Checks all sixteen constructor values. viewRoots is compared with element equals, unlike the
     * identity test in sameRoots, and two requests with different captureWindows can still be
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CaptureRequest) return false
        return activity == other.activity &&
                viewRoots == other.viewRoots &&
                scalingFactor == other.scalingFactor &&
                hasComposePopups == other.hasComposePopups &&
                targetApi == other.targetApi &&
                composeComponents == other.composeComponents &&
                requirements == other.requirements &&
                occlusionPreferences == other.occlusionPreferences &&
                screenTagName == other.screenTagName &&
                occlusionScreenName == other.occlusionScreenName &&
                previousScreenName == other.previousScreenName &&
                occlusionAliases == other.occlusionAliases &&
                transitionOcclusionSnapshot == other.transitionOcclusionSnapshot &&
                occlusionSnapshotProvider == other.occlusionSnapshotProvider &&
                screenContextId == other.screenContextId &&
                isScreenContextStable == other.isScreenContextStable
    }

    /**
     * Combines the same sixteen fields as equals with multiplier 31, where a null field adds 0, so
     * equal requests hash alike.
     */
    override fun hashCode(): Int {
        var result = activity.hashCode()
        result = 31 * result + viewRoots.hashCode()
        result = 31 * result + scalingFactor.hashCode()
        result = 31 * result + hasComposePopups.hashCode()
        result = 31 * result + targetApi
        result = 31 * result + composeComponents.hashCode()
        result = 31 * result + requirements.hashCode()
        result = 31 * result + occlusionPreferences.hashCode()
        result = 31 * result + (screenTagName?.hashCode() ?: 0)
        result = 31 * result + (occlusionScreenName?.hashCode() ?: 0)
        result = 31 * result + (previousScreenName?.hashCode() ?: 0)
        result = 31 * result + occlusionAliases.hashCode()
        result = 31 * result + (transitionOcclusionSnapshot?.hashCode() ?: 0)
        result = 31 * result + (occlusionSnapshotProvider?.hashCode() ?: 0)
        result = 31 * result + (screenContextId?.hashCode() ?: 0)
        result = 31 * result + isScreenContextStable.hashCode()
        return result
    }

    /**
     * Prints the same sixteen values as equals, without captureWindows.
     */
    override fun toString(): String {
        return "FrameCaptureRequest(activity=" + activity + ", viewRoots=" + viewRoots +
                ", scalingFactor=" + scalingFactor + ", hasComposePopups=" + hasComposePopups +
                ", targetApi=" + targetApi + ", composeComponents=" + composeComponents +
                ", requirements=" + requirements + ", occlusionPreferences=" + occlusionPreferences +
                ", screenTagName=" + screenTagName + ", occlusionScreenName=" + occlusionScreenName +
                ", previousScreenName=" + previousScreenName + ", occlusionAliases=" + occlusionAliases +
                ", transitionOcclusionSnapshot=" + transitionOcclusionSnapshot +
                ", occlusionSnapshotProvider=" + occlusionSnapshotProvider +
                ", screenContextId=" + screenContextId +
                ", isScreenContextStable=" + isScreenContextStable + ")"
    }
}
