package app.session

/**
 * An opt-in or opt-out asked for before the SDK could store it: -1 none, 0 opt in, 1 opt out.
 * SessionStarter.initOptOutStatus writes it to the preferences once and resets it to -1.
 */
class OptOutRequest {
    @Volatile @JvmField var pendingStatus: Int = -1
}
