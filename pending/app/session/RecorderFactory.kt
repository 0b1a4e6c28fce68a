package app.session

internal object RecorderFactory : () -> ResourceKeyHasher {
    /**
     * Each call builds a new hasher with its own new HttpClientHolder.
     */
    override fun invoke(): ResourceKeyHasher = ResourceKeyHasher(HttpClientHolder())
}
