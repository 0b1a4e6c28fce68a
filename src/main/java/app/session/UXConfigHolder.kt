/*
 * Exposes a UXConfig, building and caching a default on first read when none was set.
 */
package app.session

import com.uxcam.datamodel.UXConfig

internal class UXConfigHolder: ConfigProvider {

    var uxConfig: UXConfig? = null



    override val config: UXConfig
        get() {
            if (uxConfig == null) {
                uxConfig = UXConfig.Builder("").build()
            }
            return uxConfig!!
        }
}
