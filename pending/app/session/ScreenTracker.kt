package app.session

/** The container's ScreenTracker field type (ServiceContainer); no member of it is called. */
class ScreenTracker
