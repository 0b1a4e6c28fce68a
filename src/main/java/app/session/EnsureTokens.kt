package app.session

import kotlinx.coroutines.coroutineScope

/**
 * The verification whose upload tokens are still valid for [sessionId]: the cached one, or a fresh
 * re-verification (see [ensureTokensBlock]); null when there is neither.
 */
internal suspend fun VerificationRepository2.ensureTokens(sessionId: String, appKey: String): VerificationResult? =
    coroutineScope(ensureTokensBlock(this, sessionId, appKey))
