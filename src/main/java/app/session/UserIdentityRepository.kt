/*
 * Holds a user identity and a concurrent attribute map and merges both into one JSON object;
 * identities that fail validation are reported and stored as null.
 */
package app.session

import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

class UserIdentityRepository: IdentityStore {
    /**
     * Volatile so that writes are visible to toJson on other threads.
     */
    @Volatile
    private var userIdentity: String? = null
    private val attributes = ConcurrentHashMap<String, Any>()

    override fun toJson(): JSONObject {
        val json = JSONObject(attributes)
        val identity = userIdentity
        // An empty identity is left out, and a set identity overwrites an attribute stored under
        // the same key.
        if(!identity.isNullOrEmpty()) json.put("kUXCam_UserIdentity", identity)
        return json
    }

    override fun setUserIdentity(identity: String?) {
        // Blank input or more than 255 characters prints a warning, sends an SDK event and stores
        // null, so 256 characters clears any earlier identity.
        val valid = if(identity == null) {
            null
        } else if(identity.isBlank()) {
            val message = String.format("[ WARNING ] User identity must not be %s.", "empty")
            System.out.printf("UXCam: %s%n", message)
            val params = HashMap<String, String>()
            val event = "[ #event# ]".replace("#event#", message)
            params["site_of_error"] = "UserRepositoryImpl"
            SdkEventLogger().apply { this.eventTemplate = event; this.params.putAll(params) }.send(1)
            null
        } else if (identity.length > 255) {
            val message = String.format("[ WARNING ] User identity must not be %s.", "greater than 255 characters")
            System.out.printf("UXCam: %s%n", message)
            val params = HashMap<String, String>()
            val event = "[ #event# ]".replace("#event#", message)
            params["site_of_error"] = "UserRepositoryImpl"
            SdkEventLogger().apply { this.eventTemplate = event; this.params.putAll(params) }.send(1)
            null
        } else identity
        userIdentity = valid

    }

    /**
     * Only the attributes are removed; the identity remains.
     */
    override fun clear() {
        attributes.clear()
    }
}
