package app.slider

import hbslider.HbSlider
import kbslider.KbSlider
import uaslider.UaSlider
import waslider.WaSlider
import org.junit.Assert.assertEquals
import org.junit.Test

class SliderAdaptersTest {
  /** Sets position 3, range 1..9 then only max 10, limits 2..8, disabled; returns the position read back. */
  private fun configure(adapter: SliderAdapter): Int {
    adapter.setPosition(3)
    adapter.setRange(1f, 9f)
    adapter.setRange(null, 10f)
    adapter.setLimits(2f, 8f)
    adapter.setEnabled(false)
    return adapter.position
  }

  @Test
  fun eachAdapterBuildsItsSliderWithPositionRangeAndEnabledState() {
    val sliders: List<Pair<SliderAdapter, () -> List<Any>>> = listOf(
      UaSlider.Builder().let { b -> b.adapterForUa() to { b.build().run { listOf(position, rangeMin, rangeMax, limitMin, limitMax, isEnabled) } } },
      KbSlider.Builder().let { b -> b.adapterForKb() to { b.build().run { listOf(position, rangeMin, rangeMax, limitMin, limitMax, isEnabled) } } },
      HbSlider.Builder().let { b -> b.adapterForHb() to { b.build().run { listOf(position, rangeMin, rangeMax, limitMin, limitMax, isEnabled) } } },
      WaSlider.Builder().let { b -> b.adapterForWa() to { b.build().run { listOf(position, rangeMin, rangeMax, limitMin, limitMax, isEnabled) } } },
    )
    for ((adapter, build) in sliders) {
      assertEquals(3, configure(adapter))
      assertEquals(listOf(3, 1f, 10f, 2f, 8f, false), build())
    }
    assertEquals(0, defaultSlider().position)
  }
}
