package com.uxcam.internal

object InternalApiFacadeFactory {
    @JvmStatic
    fun create(): DefaultInternalApiFacade = DefaultInternalApiFacade()
}
