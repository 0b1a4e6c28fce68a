package app.session

/** The capture scheduler's start callback, bound to its container. */
internal class CaptureStartCallback(@JvmField val container: ServiceContainer)
