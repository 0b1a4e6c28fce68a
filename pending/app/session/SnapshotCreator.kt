/*
 * Builds a new SessionVerifier on each invocation from five dependencies read off the repository
 * at call time, not at construction.
 */
package app.session

internal class SnapshotCreator(
    private val verificationRepository: VerificationRepository2
) : (() -> SessionVerifier) {
    override fun invoke(): SessionVerifier = SessionVerifier(
        verificationRepository.context,
        verificationRepository.configRepository,
        verificationRepository.environmentProvider,
        verificationRepository.apiServiceProvider,
        verificationRepository.requestBuilder
    )
}
