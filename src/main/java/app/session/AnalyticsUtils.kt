package app.session

/** Sends one SDK event with its parameters to the SDK log. */
internal object AnalyticsUtils {
    fun sendEvent(name: String, params: Map<String, String>) {
        val event = SdkEventLogger().event(name)
        for ((key, value) in params) event.putString(key, value)
        event.send(2)
    }
}
