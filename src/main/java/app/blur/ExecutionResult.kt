package app.blur

/**
 * The accelerated backends BlurProcessor tries before the CPU fallback.
 */
object ExecutionResult {
    fun defaultBackends(): List<BlurBackend> = listOf(RenderEffectBlurBackend, RenderScriptBlurBackend)
}
