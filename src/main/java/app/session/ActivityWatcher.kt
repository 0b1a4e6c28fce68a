package app.session

/** The container's ActivityWatcher field type (ServiceContainer); no member of it is called. */
class ActivityWatcher
