package app.session

/** Builds the container's maskConfig on first use. */
internal object MaskConfigInitializer : () -> MaskConfig {
    override fun invoke(): MaskConfig = MaskConfig()
}
