package expression

import app.bindgen.json.toJsonObject
import bridge.BridgeConverter
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.mapbox.bindgen.Value
import com.mapbox.maps.MapboxStyleException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpressionTest {
  private val timestamp = 1_765_900_000_123L

  @Test
  fun parsesAJsonExpression() {
    val match = Expression.parse("""["match",["get","kind"],["literal",["a","b"]],1.5,0]""")
    assertEquals("""["match",["get","kind"],["a","b"],1.5,0]""", match.toJson())
    assertEquals(Expression.getProperty("name").toJson(), Expression.parse("""["get","name"]""").toJson())
  }

  @Test
  fun parseErrors() {
    assertEquals("No expression in null", assertThrows(MapboxStyleException::class.java) { Expression.parse("null") }.message)
    assertThrows(MapboxStyleException::class.java) { Expression.parse("""["get",""") }
  }

  @Test
  fun valueToAndFromJson() {
    val value = Value(hashMapOf("ts" to Value(timestamp), "speed" to Value(2.0), "tags" to Value(listOf(Value("run"), Value(true)))))
    val json = value.toJsonObject()
    assertEquals(timestamp, json.getLong("ts"))
    assertEquals(2.0, json.getDouble("speed"), 0.0)
    assertEquals("run", json.getJSONArray("tags").getString(0))
    val back = Value.fromJson(value.toJson()).value!!
    assertEquals(value.toJson(), back.toJson())
    assertTrue(Value.fromJson("{\"a\":").error!!.isNotEmpty())
  }

  @Test
  fun bridgeConverterTurnsValuesIntoReactNativeMapsAndArrays() {
    val map = BridgeConverter.toWritableMap(
      "ts" to timestamp,
      "name" to Value("ride"),
      "stamp" to Value(timestamp),
      "place" to mapOf("lat" to 35.7, "tags" to arrayOf("a", 1)),
      "none" to null,
    ) as JavaOnlyMap
    assertEquals(timestamp, map.getDouble("ts").toLong())
    assertEquals("ride", map.getString("name"))
    assertEquals(timestamp, map.getDouble("stamp").toLong())
    assertEquals(35.7, map.getMap("place")!!.getDouble("lat"), 0.0)
    assertEquals(1, map.getMap("place")!!.getArray("tags")!!.getInt(1))
    assertTrue(map.isNull("none"))

    val array = BridgeConverter.toWritableArray(Value(hashMapOf("ts" to Value(timestamp))), timestamp, JavaOnlyArray.of("x")) as JavaOnlyArray
    assertEquals(timestamp, array.getMap(0).getDouble("ts").toLong())
    assertEquals(timestamp, array.getDouble(1).toLong())
    assertEquals("x", array.getArray(2).getString(0))
    assertThrows(IllegalArgumentException::class.java) { BridgeConverter.toWritableArray(Any()) }
  }
}
