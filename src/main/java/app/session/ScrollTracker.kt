package app.session

/** The container's ScrollTracker field type (ServiceContainer); no member of it is called. */
class ScrollTracker
