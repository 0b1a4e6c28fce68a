package app.session

/** The container's TouchTracker field type (ServiceContainer); no member of it is called. */
class TouchTracker
