package app.session

object DebugLogSupportFactory : () -> DebugLogSupport

{

    // Returns a new instance on every call; nothing is cached.
    override fun invoke(): DebugLogSupport {
        return DebugLogSupport()
    }

}
