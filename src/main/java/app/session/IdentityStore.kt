package app.session

import org.json.JSONObject

/** Holds the app user's identity and attributes for the session data. */
interface IdentityStore {
    fun toJson(): JSONObject

    fun setUserIdentity(identity: String?)

    fun clear()
}
