package app.session

import android.view.FrameMetrics
import android.view.Window
import java.util.concurrent.atomic.AtomicInteger

/**
 * Frame metrics of the resumed activities' windows: how many activities were resumed, how many
 * frames they drew and how many of those took longer than one 60 Hz frame (janky).
 */
internal class FrameMetricsManager : Window.OnFrameMetricsAvailableListener {
    val activityFrameCount = AtomicInteger()
    val frameCount = AtomicInteger()
    val jankyFrameCount = AtomicInteger()

    override fun onFrameMetricsAvailable(window: Window, frameMetrics: FrameMetrics, dropCountSinceLastInvocation: Int) {
        frameCount.incrementAndGet()
        if (frameMetrics.getMetric(FrameMetrics.TOTAL_DURATION) > JANK_THRESHOLD_NS) {
            jankyFrameCount.incrementAndGet()
        }
    }

    private companion object {
        const val JANK_THRESHOLD_NS = 16_666_667L
    }
}
