package app.session

/** The container's AppInfoSource. */
class DefaultAppInfoSource : AppInfoSource
