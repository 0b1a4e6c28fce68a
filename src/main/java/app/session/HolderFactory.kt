/*
 * Builds a new Holder on every call, so callers never receive a shared instance.
 */
package app.session

object HolderFactory : () -> Holder {
    override operator fun invoke(): Holder = Holder()
}
