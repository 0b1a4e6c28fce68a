package app.session

/** The container's KeyboardTracker field type (ServiceContainer); no member of it is called. */
class KeyboardTracker
