package app.session

/** The capture scheduler's stop callback, bound to its container. */
internal class CaptureStopCallback(@JvmField val container: ServiceContainer)
