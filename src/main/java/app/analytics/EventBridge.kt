package app.analytics

/** The container's eventBridge field type (app.session.ServiceContainer); no member is called. */
class EventBridge
