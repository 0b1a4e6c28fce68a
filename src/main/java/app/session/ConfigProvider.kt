package app.session

import com.uxcam.datamodel.UXConfig

/** Holds the SDK configuration in use. */
interface ConfigProvider {
    val config: UXConfig
}
