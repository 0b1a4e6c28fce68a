package com.uxcam.datamodel

/** The SDK configuration a manual start carries, built from the app key. */
class UXConfig private constructor(val appKey: String) {
    class Builder(private val appKey: String) {
        fun build(): UXConfig = UXConfig(appKey)
    }
}
