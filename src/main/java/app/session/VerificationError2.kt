package app.session

/**
 * What caused a session cancel (an API call, a data filter, the app already in the background or
 * a technical fault); the cancel gateway maps it to a [CancelReason] when none is given. Callers
 * also name it Transform.
 */
abstract class VerificationError2 {
    /** A technical fault stopped the start; [message] says which. */
    class TechFault(val message: String?) : VerificationError2()

    /** The app asked for the cancel. */
    object ApiCall : VerificationError2()

    /** A server session filter excluded the session. */
    object DataFilter : VerificationError2()

    /** The app was already in the background. */
    object AlreadyInBackground : VerificationError2()
}
