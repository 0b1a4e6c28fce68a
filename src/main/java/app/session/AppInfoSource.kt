package app.session

/** What ServiceContainer.getAppInfoSource() hands out; no member is called on it yet. */
interface AppInfoSource
