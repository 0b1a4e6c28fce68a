package app.session

/** The container's SyncController field type (ServiceContainer); no member of it is called. */
class SyncController
