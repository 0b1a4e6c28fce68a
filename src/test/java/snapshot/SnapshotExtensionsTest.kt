package snapshot

import android.graphics.Bitmap
import com.mapbox.maps.MapSnapshotOptions
import com.mapbox.maps.Size
import com.mapbox.maps.Snapshotter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SnapshotExtensionsTest {
  @Test
  fun requestsASnapshotWithTheOptions() {
    val options = MapSnapshotOptions.Builder().size(Size(100f, 50f)).pixelRatio(2f).build()
    var result: Pair<Bitmap?, String?>? = null
    Snapshotter(RuntimeEnvironment.getApplication(), options).startSnapshot { bitmap, error -> result = bitmap to error }

    val (bitmap, error) = result!!
    assertNull(error)
    val image = bitmap!!.toImage()
    assertEquals(200 to 100, image.width to image.height)
  }
}
