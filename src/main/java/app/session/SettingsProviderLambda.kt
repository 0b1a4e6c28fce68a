package app.session

internal class SettingsProviderLambda(private val settings: SessionUploadExecutor) : () -> ScreenPayloadParser {
    override fun invoke(): ScreenPayloadParser {
        // Builds a new verification cache from the settings context on every call.
        return ScreenPayloadParser(settings.context)
    }
}
