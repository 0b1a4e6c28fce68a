package app.session

import android.app.Activity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * The screen tag manager: knows the fragment last resumed in the activity in front, names it as a
 * screen tag candidate (recording the fragment tree on screen), keeps the screen name the timeline
 * last accepted, and holds the screen event registry with its ignore list. As a NameResolver it
 * maps a fragment class name to the screen name it was tagged under.
 */
internal class ScreenResolver : NameResolver {
    val visibleFinder: VisibleFragmentFinder = VisibleFragmentFinder

    /** Fragment class name to the screen name it was tagged under (the legacy name lookup). */
    val nameMap: MutableMap<String, String> = ConcurrentHashMap()

    /** Set by the timeline once it accepts a screen tag. */
    @Volatile
    var screenTagName: String? = null

    private var currentFragment: WeakReference<Fragment>? = null

    /** The screen event registry (listeners, ignored events) the timeline encoders read. */
    val registry: Lazy<EventRegistry> = lazy { EventRegistry() }

    /** The registry under the name the screen event encoder reads. */
    val holder: Lazy<EventRegistry> get() = registry

    /** The ignore list kept on the same registry. */
    val ignoreList: IgnoreListController by lazy { IgnoreListController(registry.value) }

    /** Whether a resumed fragment of a live activity is known. */
    fun isActive(): Boolean = currentFragment?.get()?.activity != null

    /**
     * Remembers [f] as the current fragment and names it after its class. Null for no fragment,
     * a dialog or a nav host, which never name a screen.
     */
    fun resolve(fm: FragmentManager, f: Fragment?): FragmentTagCandidate? {
        if (f == null || f is DialogFragment || NavHostFragmentDetector.isNavHostFragment(f)) return null
        currentFragment = WeakReference(f)
        val name = f.javaClass.simpleName
        nameMap[f.javaClass.name] = name
        recordFragmentData(fm, f, name)
        return FragmentTagCandidate(name)
    }

    override fun resolve(canonical: String): String? = nameMap[canonical]

    /** Keeps the fragment tree on screen under [name] for the screen event's fragment data. */
    private fun recordFragmentData(fm: FragmentManager, f: Fragment, name: String) {
        try {
            val names: MutableMap<Fragment, String?> = HashMap(FragmentUtils.collectFragmentNames(fm))
            val tree = FragmentTreeBuilder.buildFragmentTree(fm.fragments, f, names)
            // One tree per screen name: a later visit replaces the earlier tree.
            registry.value.queue?.let { queue ->
                queue.removeAll { it?.tagScreenName == name }
                queue.add(FragmentDataAssociation(name, FragmentData(tree)))
            }
        } catch (_: Exception) {
        }
    }

    /** The screen last accepted, else the current fragment's name, else "unknown". */
    fun currentScreenName(): String =
        screenTagName?.takeIf { it.isNotBlank() }
            ?: currentFragment?.get()?.javaClass?.simpleName
            ?: "unknown"

    /** The fragment of a paused activity is no longer current. */
    fun onPause(activity: Activity) {
        if (currentFragment?.get()?.activity === activity) currentFragment = null
    }

    fun resolveCurrentFragment(): FragmentLookup {
        val fragment = currentFragment?.get() ?: return FragmentUnavailable
        return FragmentResolved(if (fragment.isResumed) FragmentTagCandidate(fragment.javaClass.simpleName) else null)
    }
}

/** What ScreenResolver knows of the current fragment. */
internal sealed class FragmentLookup

internal object FragmentUnavailable : FragmentLookup()

/** A fragment is known; [fragment] is null when it is no longer resumed. */
internal class FragmentResolved(val fragment: FragmentTagCandidate?) : FragmentLookup()
