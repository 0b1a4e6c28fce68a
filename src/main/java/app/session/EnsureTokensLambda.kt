/*
 * Builds a suspend block for a session that decides between a cached verification and a fresh one.
 * It reads a JSON string from the repository's verification cache storage, using a key built from
 * the session id's hashCode, and parses it into an entry. The cache is used only when the entry's
 * upload credentials expire after the current time and its base settings parse. In that case the
 * block returns a VerificationSuccess flagged as a cache fallback, without calling the repository
 * again. In every other case it calls reverifySession: no entry, null or expired credentials,
 * missing settings, or an exception while parsing. The block returns reverifySession's result when
 * that is a VerificationSuccess and null otherwise. Intermediate outcomes are carried as
 * ValidTokens, ExpiredTokens or ReadyState and logged under the VERIFY tag.
 */
package app.session

import com.uxcam.screenaction.log.Verbose

import kotlinx.coroutines.CoroutineScope

/**
 * Builds the block that returns the cached verification for [sessionId] while its upload
 * credentials are still valid, and re-verifies the session otherwise.
 */
internal fun ensureTokensBlock(
    repository: VerificationRepository2,
    sessionId: String,
    appKey: String,
): suspend CoroutineScope.() -> VerificationSuccess? = block@{
    // Only the first eight characters of the app key are logged.
    val startTag = Verbose.LogTag.VERIFY
    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
        try {
            Verbose.logInternal(
                "[ENSURE_TOKENS_START] SessionId=$sessionId AppKey=${appKey.take(8)}",
                Verbose.LogLevel.INFO, startTag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    val cache = repository.verificationCache
    // The key is built from sessionId.hashCode(), so two session ids with the same hash read the
    // same cache entry.
    val cachedJson = cache.storage.getString("verification_cache_session_${sessionId.hashCode()}")

    // With no cached string, entry is null and the cache-miss branch runs; a null from
    // parsePayload leads there too.
    val entry = if (cachedJson != null) ScreenPayloadParser.parsePayload(cachedJson) else null

    val result: BaseRecord =
        if (entry != null) {
            // Any exception while parsing credentials or settings becomes ExpiredTokens with a
            // PARSE_ERROR reason instead of escaping the block.
            runCatching {
                val payload = entry.payload
                val credentials = repository.parseUploadCredentials(payload)
                // The expiry must lie strictly after now: credentials expiring 1000 ms from now
                // pass, and credentials expiring exactly now fail.
                if (credentials != null && credentials.expiresAt > System.currentTimeMillis()) {
                    val baseSettings = repository.parseBaseSettings(sessionId, payload)
                    // Valid credentials without parseable base settings still count as expired,
                    // with reason INVALID_RESPONSE_MISSING_DATA.
                    if (baseSettings != null) {
                        // The clock is read again here, so the logged time can be a few ms below
                        // the margin checked above; expiry 5000 ms ahead logs about 5000ms.
                        val expiresIn = credentials.expiresAt - System.currentTimeMillis()
                        val validTag = Verbose.LogTag.VERIFY
                        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                            try {
                                Verbose.logInternal(
                                    "[ENSURE_TOKENS_CACHE_VALID] SessionId=$sessionId ExpiresIn=${expiresIn}ms",
                                    Verbose.LogLevel.INFO, validTag)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        // The result is marked as not offline and served from cache, and the
                        // cached payload is kept as the raw response.
                        ValidTokens(
                            VerificationSuccess(
                                settings = baseSettings,
                                uploadTokens = credentials,
                                metadata = VerificationMetadata(isOfflineSession = false, fallbackFromCache = true),
                                rawResponse = payload
                            )
                        )
                    } else ExpiredTokens("INVALID_RESPONSE_MISSING_DATA")
                } else {
                    // Null credentials are reported as MISSING; credentials whose expiry is at or
                    // before now are reported as EXPIRED.
                    val status =
                        when {
                            credentials == null -> "MISSING"
                            credentials.expiresAt <= System.currentTimeMillis() -> "EXPIRED"
                            else -> "INVALID"
                        }

                    // expiredBy is how long ago the credentials expired: expiry 3000 ms in the
                    // past logs ExpiredBy=3000ms. It is null when credentials are missing.
                    val expiredBy = credentials?.let { System.currentTimeMillis() - it.expiresAt }
                    val invalidTag = Verbose.LogTag.VERIFY
                    // The invalid, error, miss and re-verify messages need only verbose logging,
                    // while the start, valid and hit messages also need debug logging.
                    if (Verbose.verboseEnabled) {
                        try {
                            Verbose.logInternal(
                                "[ENSURE_TOKENS_CACHE_INVALID] SessionId=$sessionId TokenStatus=$status ExpiredBy=${expiredBy}ms",
                                Verbose.LogLevel.INFO, invalidTag)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    ExpiredTokens(status)
                }
            }.getOrElse {
                val verifyTag = Verbose.LogTag.VERIFY
                if (Verbose.verboseEnabled) {
                    try {
                        Verbose.logInternal(
                            "[ENSURE_TOKENS_CACHE_ERROR] SessionId=$sessionId Error=${it.javaClass.simpleName} Message=${it.message}",
                            Verbose.LogLevel.WARNING, verifyTag)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                val defaultTag = Verbose.LogTag.DEFAULT
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(
                            "[ENSURE_TOKENS_CACHE_ERROR] Failed to validate cached tokens: ${it.message}",
                            Verbose.LogLevel.WARNING, defaultTag)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                ExpiredTokens("PARSE_ERROR: ${it.message}")
            }
        } else {
            val verifyTag = Verbose.LogTag.VERIFY
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal(
                        "[ENSURE_TOKENS_CACHE_MISS] SessionId=$sessionId Reason=NO_CACHE_ENTRY",
                        Verbose.LogLevel.WARNING, verifyTag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val defaultTag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal(
                        "[ENSURE_TOKENS_CACHE_MISS] Cache entry missing for sessionId=$sessionId",
                        Verbose.LogLevel.WARNING, defaultTag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // ReadyState matches neither ValidTokens nor ExpiredTokens, so a cache miss goes
            // straight to re-verification without the expired log.
            ReadyState.INSTANCE
        }

    if (result is ValidTokens) {
        val hitTag = Verbose.LogTag.VERIFY
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "[ENSURE_TOKENS_CACHE_HIT] SessionId=$sessionId Result=SUCCESS",
                    Verbose.LogLevel.INFO, hitTag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // A valid cache entry returns here, and reverifySession is not called.
        return@block result.result
    }

    if (result is ExpiredTokens) {
        val expiredTag = Verbose.LogTag.VERIFY
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal(
                    "[ENSURE_TOKENS_EXPIRED] Tokens are ${result.reason} for sessionId=$sessionId, re-verifying",
                    Verbose.LogLevel.INFO, expiredTag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Any result of reverifySession other than a VerificationSuccess becomes null for the caller.
    repository.reverifySession(sessionId, appKey) as? VerificationSuccess
}
