package app.session

/** Keys the SDK shares between its parts. */
object Constants {
    object SharedPrefs {
        /** The verify request's parameters, as the cancel request reads them. */
        const val VERIFY_PARAMS = "verify_params"
    }
}
