/*
 * Returns the config holder, fetched anew from the ServiceContainer singleton on every call.
 */
package app.session

internal class ConfigGetter(private val owner: ScreenshotManager) : Function0<ConfigProvider> {

    override fun invoke(): ConfigProvider {
        return ServiceContainer.getInstance().getConfigHolder()
    }

}
