package app.session

import android.app.Activity
import com.uxcam.SdkEnvironment
import com.uxcam.internal.DefaultInternalApiFacade
import com.uxcam.internal.InternalApiFacadeFactory

/**
 * Resolves the screen name for a tag request.
 *
 * Priority chain:
 * 1. Committed tag for the activity
 * 2. Provided name from the request or the declarative name
 * 3. Auto-generated (activity class name)
 *
 * Auto-tagging gate: an AUTO request without a provided or declarative name
 * resolves to no name when automatic screen name tagging is off.
 *
 * On Flutter the root router name replaces the resolved name; without one,
 * "/" is used while automatic screen name tagging is on.
 *
 * Blank-name guard: a name that trims to empty is never returned.
 */
internal object ScreenTagNameResolver {

    /**
     * Resolution order: the entry in unacceptedTags wins over any request mode, then the request's
     * provided name, then the committedTags name, then the activity's simple class name.
     */
    fun resolveScreenName(
        activity: Activity,
        request: ScreenTagRequest,
        state: ScreenTagState
    ): ResolvedName? {
        // Keyed by instance identity, so two live activities of the same class keep separate
        // entries.
        val activityId = System.identityHashCode(activity)
        val committedTag = state.unacceptedTags[activityId]?.takeIf { !it.isBlank() }
        val declarativeOrPersistedName = state.committedTags[activityId]?.takeIf { !it.isBlank() }
        // If the config cannot be read, auto-tagging is treated as enabled.
        val autoTaggingEnabled = try {
            ServiceContainer.getInstance().getConfigHolder().config
                .isAutomaticScreenNameTaggingEnabled
        } catch (e: Exception) {
            true
        }

        // An AUTO_FRAGMENT request for an activity already in committedTagIds skips the
        // auto-tagging gate and always yields a name.
        val isEmptyFlow = request.mode == SubmissionMode.AUTO_FRAGMENT &&
                state.committedTagIds.contains(activityId)

        // The marker depends only on mode and isEmptyFlow, never on which name wins.
        val marker = when {
            isEmptyFlow -> NoOpFilter.instance
            request.mode == SubmissionMode.MANUAL -> PassthroughFilter.instance
            else -> DefaultSink.instance
        }

        val fallbackName = committedTag ?: when {
            isEmptyFlow -> declarativeOrPersistedName ?: request.providedName?.takeIf { !it.isBlank() } ?: activity.javaClass.simpleName
            // A blank provided name falls through to the later branches instead of being used.
            request.providedName?.takeIf { !it.isBlank() } != null -> request.providedName
            request.mode == SubmissionMode.AUTO && declarativeOrPersistedName != null -> declarativeOrPersistedName
            // This is the only branch that yields null: an AUTO request with no usable names while
            // auto-tagging is off.
            request.mode == SubmissionMode.AUTO && !autoTaggingEnabled -> null
            else -> activity.javaClass.simpleName
        }
        // A null fallback ends resolution before the Flutter step, so Flutter never substitutes
        // "/" for it.
        val autoCandidate = fallbackName ?: return null

        val autoName = autoCandidate.trim()
        val candidateName = (if (SdkEnvironment.platform == "flutter") {
            val autoTaggingEnabledForRoot = try {
                ServiceContainer.getInstance().getConfigHolder().config
                    .isAutomaticScreenNameTaggingEnabled
            } catch (e: Exception) {
                true
            }
            val rootRouterName = try {
                val core = ServiceContainer.getInstance()
                if (core.internalApiFacade == null) {
                    core.internalApiFacade = InternalApiFacadeFactory.create()
                }
                (core.internalApiFacade as DefaultInternalApiFacade).getRootRouterName()
            } catch (e: Exception) {
                null
            }
            // A root router name overrides even the unacceptedTags entry; with none and
            // auto-tagging on, "MainActivity" becomes "/".
            rootRouterName ?: if (autoTaggingEnabledForRoot) "/" else autoName
        } else {
            autoName
        }).trim()

        // A name made only of whitespace trims to empty here and resolves to null.
        if (candidateName.isEmpty()) return null

        val isManualFinal = request.mode == SubmissionMode.MANUAL
        val isAutoFragment = request.mode == SubmissionMode.AUTO_FRAGMENT

        return ResolvedName(
            name = candidateName,
            isManual = isManualFinal,
            isFragment = isAutoFragment,
            resolutionEffect = marker
        )
    }
}
