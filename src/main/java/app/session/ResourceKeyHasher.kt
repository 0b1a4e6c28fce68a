/*
 * Builds a pair of verify URLs for an app key's region. The first uses the key's region hash and
 * the second uses its plain hash.
 */
package app.session

import java.io.IOException
import java.security.NoSuchAlgorithmException

class ResourceKeyHasher(
    val network: HttpClientHolder
) {
    companion object {
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun computeChecksums(s: String): Pair<String, String> {
            val appKey = AppKeyParser(s)
            val container = ServiceContainer.getInstance()
            // The endpoints helper is created on first use and stored in the container, so later
            // calls reuse the same one.
            var endpoints = container.verifyEndpoints
            if (endpoints == null) {
                endpoints = VerifyEndpoints()
                container.verifyEndpoints = endpoints
            }
            return Pair(
                endpoints.buildVerifyUrl(appKey.region, appKey.appKeyWithRegionHash),
                endpoints.buildVerifyUrl(appKey.region, appKey.appKeyHash)
            )
        }
    }
}
