package app.session

/**
 * The container's capture scheduler (ServiceContainer.getCaptureScheduler): the screen tagging
 * coordinator and fact store it schedules for, with the container's start and stop callbacks.
 */
internal class CaptureScheduler(
    @JvmField val coordinator: ScreenTaggingCoordinator,
    @JvmField val factStore: FactStore,
    @JvmField val onStart: CaptureStartCallback,
    @JvmField val onStop: CaptureStopCallback,
)
