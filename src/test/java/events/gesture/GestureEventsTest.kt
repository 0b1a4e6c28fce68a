package events.gesture

import android.util.DisplayMetrics
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.DisplayMetricsHolder
import handlers.GestureHandler
import handlers.HoverHandler
import handlers.LongPressHandler
import handlers.PanHandler
import handlers.PinchHandler
import handlers.PositionHandler
import handlers.RotationHandler
import handlers.SimpleHandler
import handlers.TapHandler
import handlers.TouchHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GestureEventsTest {
  private fun <T : GestureHandler> T.base(): T = apply { tag = 7; state = 4; numberOfPointers = 2; pointerType = 1 }

  private fun <T : PositionHandler> T.at(): T = base().apply { x = 20f; y = 40f; absoluteX = 60f; absoluteY = 80f }

  private fun data(event: GestureEvent) = JavaOnlyMap().also { event.addEventData(it) }.toHashMap()

  @After
  fun resetDensity() = DisplayMetricsHolder.setWindowDisplayMetrics(null)

  @Test
  fun eachBuilderPutsTheHandlersFieldsIntoTheEventMap() {
    // JavaOnlyMap keeps every number as a double.
    DisplayMetricsHolder.setWindowDisplayMetrics(DisplayMetrics().apply { density = 2f })
    val base = mapOf("handlerTag" to 7.0, "state" to 4.0, "numberOfPointers" to 2.0, "pointerType" to 1.0)
    val position = base + mapOf("x" to 10.0, "y" to 20.0, "absoluteX" to 30.0, "absoluteY" to 40.0)

    assertEquals(base, data(SimpleGestureEvent(SimpleHandler().base())))
    assertEquals(position, data(PanGestureEvent(PanHandler().at())))
    assertEquals(position, data(TapGestureEvent(TapHandler().at())))
    assertEquals(position, data(TouchGestureEvent(TouchHandler().at())))
    assertEquals(position + ("duration" to 600.0), data(LongPressGestureEvent(LongPressHandler().at().apply { duration = 600 })))
    assertEquals(base + ("pointerInside" to true), data(HoverGestureEvent(HoverHandler().base().apply { isPointerInside = true })))
    val pinch = PinchHandler().base().apply { scale = 1.5; velocity = 0.25; focalPointX = 8f; focalPointY = 12f }
    assertEquals(base + mapOf("scale" to 1.5, "focalX" to 4.0, "focalY" to 6.0, "velocity" to 0.25), data(PinchGestureEvent(pinch)))
    val rotation = RotationHandler().base().apply { this.rotation = 0.5; velocity = 0.1; anchorX = 2f; anchorY = 4f }
    assertEquals(base + mapOf("rotation" to 0.5, "anchorX" to 1.0, "anchorY" to 2.0, "velocity" to 0.1), data(RotationGestureEvent(rotation)))
  }
}
