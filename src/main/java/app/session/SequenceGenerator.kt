package app.session

/** The container's sequence source (ServiceContainer.sequenceGenerator); nothing reads it yet. */
class SequenceGenerator
