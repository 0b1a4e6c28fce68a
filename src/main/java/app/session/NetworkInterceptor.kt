package app.session

/** The container's NetworkInterceptor field type (ServiceContainer); no member of it is called. */
class NetworkInterceptor
