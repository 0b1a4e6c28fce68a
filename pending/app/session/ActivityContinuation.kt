/*
 * Suspends on SessionStarter.awaitActivityPhase for the given source, passing null for both other
 * arguments.
 */
package app.session

internal suspend fun resumeActivityPhase(source: SessionStarter) {
    SessionStarter.awaitActivityPhase(null, null, source)
}
