package app.session

import android.app.Activity
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The container's recording state: the activity last resumed, whether recording runs (windows are
 * wrapped only then), and the screen-recording and session flags the coordinator reads at stop.
 */
class RecordingState {
    @Volatile @JvmField var currentActivity: WeakReference<Activity>? = null
    @JvmField val isRecording = AtomicBoolean(false)
    @Volatile @JvmField var isRecordingStarted: Boolean = false
    @Volatile @JvmField var screenRecordingEnabled: Boolean = false
    @Volatile @JvmField var isSessionActive: Boolean = false
}
