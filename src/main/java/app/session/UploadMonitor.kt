package app.session

/** The container's UploadMonitor field type (ServiceContainer); no member of it is called. */
class UploadMonitor
