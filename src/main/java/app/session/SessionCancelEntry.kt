/*
 * Cancel record holding a phase, a coroutine mutex, a phase flow (both phases start IDLE) and an
 * optional completion time.
 */
package app.session

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

internal data class SessionCancelEntry(
    val state: CancelPhase = CancelPhase.IDLE,
    val mutex: Mutex = Mutex(),
    val stateFlow: MutableStateFlow<CancelPhase> = MutableStateFlow(CancelPhase.IDLE),
    val completedAtMs: Long? = null,
)
