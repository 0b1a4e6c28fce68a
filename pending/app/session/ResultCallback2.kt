package app.session

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ResultCallback2(
    private val cont: CancellableContinuation<Any>,
) : EncoderListener2 {
    override fun onPayload(result: Failure3) {
        // A continuation already resumed or cancelled is left alone, so a second callback does
        // nothing.
        if (cont.isActive) cont.resume(result)
    }

    override fun onSignal(result: SuccessResponse) {
        if (cont.isActive) cont.resume(result)
    }
}
