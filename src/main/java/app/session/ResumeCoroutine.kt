/*
 * Suspends until the frame provider's awaitUpdate completes and returns its result.
 */
package app.session

internal suspend fun ScreenFrameProvider.resumeCoroutine() =
    awaitUpdate()
