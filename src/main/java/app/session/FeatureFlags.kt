/*
 * Answers feature-flag lookups from a mutable overrides map first, then from a fixed table of
 * defaults.
 */
package app.session

internal object FeatureFlags {
    val overrides = LinkedHashMap<String, Boolean>()

    /**
     * An entry in overrides wins over the built-in default. Names not listed default to false.
     */
    fun isEnabled(flag: String): Boolean {
        // An override of false still wins, because only a missing key falls through to the table;
        // crash_safe_video defaults to false like unknown names.
        return overrides[flag] ?: when (flag) {
            "atomic_file_operations" -> true
            "thread_safe_video_handler" -> true
            "smart_upload_queue" -> true
            "modular_file_processor" -> true
            "unified_memory_management" -> true
            "enhanced_session_bundler" -> true
            "session_state_manager" -> true
            "self_healing_enabled" -> true
            "auto_recovery" -> true
            "crash_safe_video" -> false
            "advanced_telemetry" -> true
            "streaming_encryption" -> true
            else -> false
        }
    }
}
