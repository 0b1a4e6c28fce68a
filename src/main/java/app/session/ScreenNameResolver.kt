/*
 * Looks a screen name up in the event log's name map, giving null if either one is absent.
 */
package app.session

internal class ScreenNameResolver(
    private val owner: ServiceContainer
) : Function1<String, String?> {
    override fun invoke(screenName: String): String? {
        val names = this.owner.getEventLog()
        return names?.nameMap?.get(screenName)
    }
}
