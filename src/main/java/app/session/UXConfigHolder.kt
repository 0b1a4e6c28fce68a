package app.session

import com.uxcam.datamodel.UXConfig

internal class UXConfigHolder: ConfigProvider {

    private var configField: UXConfig? = null



    override val config: UXConfig
        get() {
            // The check is not synchronized, so concurrent first reads may each build a config.
            if (configField == null) {
                configField = UXConfig.Builder("").build()
            }
            return configField!!
        }
}
