package app.session

object DebugLogSupportFactory : () -> DebugLogSupport

{

    // Returns the DebugLogSupport object itself.
    override fun invoke(): DebugLogSupport {
        return DebugLogSupport
    }

}
