package app.framelock

import android.webkit.ValueCallback

/** Hands an agent script's result to [callback]: true when the script returned 1. */
internal class BooleanCallbackAdapter(private val callback: (Boolean) -> Unit) : ValueCallback<String> {
  override fun onReceiveValue(value: String?) {
    callback(value?.trim() == "1")
  }
}

/** Runs [action] when the script answered false. */
internal class OnFalseCallback(private val action: () -> Unit) : (Boolean) -> Unit {
  override fun invoke(result: Boolean) {
    if (!result) action()
  }
}

/**
 * Result of a poll script: 0 (or nothing) means no agent, so [onMissing] runs; 1 means the agent
 * has no pending payload; anything else is the payload, handed to [onPayload] as received.
 */
internal class PayloadParser(
  private val onPayload: (String) -> Unit,
  private val onMissing: () -> Unit,
) : ValueCallback<String> {
  override fun onReceiveValue(value: String?) {
    val v = value?.trim()
    when {
      v.isNullOrEmpty() || v == "0" -> onMissing()
      v == "1" -> Unit
      else -> onPayload(v)
    }
  }
}
