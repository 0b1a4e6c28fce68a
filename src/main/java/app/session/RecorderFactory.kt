/*
 * Builds a new ResourceKeyHasher around a fresh HttpClientHolder on each call.
 */
package app.session

internal class ApiServiceProvider : () -> ResourceKeyHasher {
    override fun invoke(): ResourceKeyHasher = ResourceKeyHasher(HttpClientHolder())
}
