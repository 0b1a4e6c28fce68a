/*
 * Lazily builds and caches one set of screen-action components for the process. Each getter
 * returns its cached field, or builds the implementation and stores it. The sink returned by
 * getTransitionTracker wraps the same repository kept in transitionStore. The screen tracker gets
 * the snapshot factory plus two Compose providers, which exist only when ComposeFlag is enabled
 * and reflective creation succeeds. Otherwise they are null, and failures are only logged when
 * both verbose and debug logging are on.
 */
package app.screenaction

import com.uxcam.screenaction.log.Verbose

import screentracker.ScreenTracker
import screentracker.ScreenTrackerImpl

import composeprovider.ComposeRootsProvider
import composeprovider.ComposeRootsProviderImpl
import composeprovider.ComposeScreenActionProvider
import composeprovider.ComposeScreenActionProviderImpl

import actionsink.ScreenActionSink

import gesturecontent.GestureContentRepository
import gesturecontent.GestureContentRepositoryImpl

import snapshotfactory.SnapshotFactory

import actionfilter.ScreenActionFilter
import actionfilter.ScreenActionFilterImpl

import screenaction.ComposeFlag
import screenaction.GestureContentSink
import screenaction.SnapshotFactoryImpl

internal class ScreenActionModule {

    companion object {
        /**
         * Null until the first getOrCreateInstance call; after that the same module is returned
         * each time.
         */
        private var instance: ScreenActionModule? = null

        internal fun getOrCreateInstance(): ScreenActionModule {
            return instance ?: ScreenActionModule().also { instance = it }
        }
    }

    /**
     * Each cache stays null until its getter first runs, then holds that one instance; nothing
     * here resets them. The field names do not match their types, for example gestureStore holds
     * the ScreenActionFilter.
     */
    private var screenTracker: ScreenTracker? = null
    private var gestureStore: ScreenActionFilter? = null
    private var transitionStore: GestureContentRepository? = null
    private var rootsProvider: SnapshotFactory? = null
    private var transitionTracker: ScreenActionSink? = null

    private fun initComposeRoots(): ComposeRootsProvider? {
        // When the flag is off, no Compose class is touched, and the tracker gets a null roots
        // provider.
        if (ComposeFlag.enabled.value) {
            return loadComposeRootsProvider()
        }

        return null
    }

    private fun initComposeScreenActions(): ComposeScreenActionProvider? {
        if (ComposeFlag.enabled.value) {
            return loadComposeScreenActionProvider()
        }

        // Only this path logs that Compose is disabled; initComposeRoots returns null silently, so
        // the message appears once per tracker build.
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                // The logging call is wrapped so that a failure inside logging prints a stack
                // trace instead of breaking provider setup.
                Verbose.logInternal(
                    "ScreenActionModule Compose not available - Compose screen action tracking disabled",
                    Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT
                );
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        return null
    }

    private fun getTransitionStore(): GestureContentRepository {
        // Created once and shared: getTransitionTracker passes this same repository into
        // GestureContentSink.
        return transitionStore ?: GestureContentRepositoryImpl().also {
            transitionStore = it
        }
    }

    private fun getRootsProvider(): SnapshotFactory {
        // This SnapshotFactory is what getScreenTracker passes to ScreenTrackerImpl as its
        // rootsProvider argument.
        return rootsProvider ?: SnapshotFactoryImpl().also {
            rootsProvider = it
        }
    }

    // Compose support is optional, so the provider is created reflectively and failures are only logged
    private fun loadComposeRootsProvider(): ComposeRootsProvider? {
        try {
            // getConstructor requires a public no-argument constructor; the cast fails with
            // ClassCastException if the class does not implement ComposeRootsProvider, which the
            // last catch handles.
            return ComposeRootsProviderImpl::class.java.getConstructor().newInstance() as ComposeRootsProvider
        } catch (e: ClassNotFoundException) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "ScreenActionModule " + e + " ComposeRootsProviderImpl class not found",
                        Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT
                    );
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        } catch (e: NoClassDefFoundError) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "ScreenActionModule " + e + " Compose classes not available for roots provider",
                        Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT
                    );
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "ScreenActionModule " + e + " Failed to instantiate ComposeRootsProviderImpl",
                        Verbose.LogLevel.ERROR,
                        Verbose.LogTag.DEFAULT
                    );
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        // Every failure path ends here, so callers treat null as "no Compose roots" rather than as
        // an error.
        return null
    }

    private fun loadComposeScreenActionProvider(): ComposeScreenActionProvider? {
        try {
            // Same pattern as loadComposeRootsProvider, but for the Compose screen-action
            // provider.
            return ComposeScreenActionProviderImpl::class.java.getConstructor().newInstance() as ComposeScreenActionProvider
        } catch (e: ClassNotFoundException) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "ScreenActionModule " + e
                                + " RadiographyFork class not found - Compose tracking unavailable",
                        Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT
                    );
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        } catch (e: NoClassDefFoundError) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "ScreenActionModule " + e
                                + " Compose classes not available - Compose tracking disabled",
                        Verbose.LogLevel.WARNING, Verbose.LogTag.DEFAULT
                    );
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        } catch (e: Exception) {
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "ScreenActionModule " + e + " Failed to instantiate RadiographyFork",
                        Verbose.LogLevel.ERROR, Verbose.LogTag.DEFAULT
                    );
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        // A null result leaves ScreenTrackerImpl without Compose screen-action support.
        return null
    }

    fun getTransitionTracker(): ScreenActionSink {
        // The sink is cached, so every caller gets one sink over one shared repository.
        return transitionTracker ?: GestureContentSink(getTransitionStore()).also {
            transitionTracker = it
        }
    }

    fun getGestureStore(): ScreenActionFilter {
        // ScreenActionFilterImpl is built without dependencies, so this getter does not depend on
        // any other cache.
        return gestureStore ?: ScreenActionFilterImpl().also {
            gestureStore = it
        }
    }

    fun getScreenTracker(): ScreenTracker {
        // The dependencies below are resolved only on the first call; later calls return the
        // cached tracker.
        return screenTracker ?: run {
            // Create dependencies
            val getRootsProvider = getRootsProvider()
            // Both Compose providers are rebuilt through the flag check here, so their values
            // depend on ComposeFlag at the moment the tracker is first built.
            val composeScreenActionProvider = initComposeScreenActions()
            val composeRootsProvider = initComposeRoots()

            // The Compose provider arguments may be null; only rootsProvider is always present.
            ScreenTrackerImpl(
                rootsProvider = getRootsProvider,
                composeScreenActionProvider = composeScreenActionProvider,
                composeRootsProvider = composeRootsProvider
            ).also {
                screenTracker = it
            }
        }
    }
}
