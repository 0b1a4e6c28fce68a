package app.session

/**
 * Outcome of a screen tag: a success with the screen name, or a skip with its status.
 */
abstract class TagResult
