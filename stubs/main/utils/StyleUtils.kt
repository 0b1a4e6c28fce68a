// Stands in for Mapbox Maps v11's style extension utils (not served by Maven Central; the package
// prefix is stripped): color to rgba, wrapping plain values into Values, unwrapping a Value into an
// Expression, and unwrapping a literal array for a match label.
package utils

import com.mapbox.bindgen.Value
import com.mapbox.maps.MapboxStyleException
import expression.Expression

object ColorUtils {
  /** Red, green and blue in 0..255, alpha in 0..1, as the rgba expression takes them. */
  fun toRgbaArray(color: Int): FloatArray = floatArrayOf(
    (color shr 16 and 0xFF).toFloat(),
    (color shr 8 and 0xFF).toFloat(),
    (color and 0xFF).toFloat(),
    (color ushr 24) / 255f,
  )
}

object ValueWrapper {
  fun wrap(value: Any): Value = when (value) {
    is Value -> value
    is Boolean -> Value(value)
    is Int -> Value(value.toLong())
    is Long -> Value(value)
    is Float -> Value(value.toDouble())
    is Double -> Value(value)
    is String -> Value(value)
    is List<*> -> Value(value.map { wrap(it!!) })
    is Array<*> -> Value(value.map { wrap(it!!) })
    is Map<*, *> -> Value(HashMap(value.entries.associate { (k, v) -> k as String to wrap(v!!) }))
    else -> throw IllegalArgumentException("Can't wrap ${value.javaClass.name} into a Value")
  }
}

/** A list led by a string is an operation; the arguments of "literal" stay data. */
internal fun valueToExpression(value: Value): Expression = toExpression(value, false)

private fun toExpression(value: Value, data: Boolean): Expression {
  return when (val c = value.contents) {
    is Double -> Expression.literalNumber(c)
    is Long -> Expression.literalInteger(c)
    is String -> Expression.literalString(c)
    is Boolean -> Expression.literalBoolean(c)
    is List<*> -> {
      val operator = (c.firstOrNull() as? Value)?.contents
      if (!data && operator is String) {
        val b = Expression.CallBuilder(operator)
        c.drop(1).forEach { b.addExpression(toExpression(it as Value, operator == "literal")) }
        b.build()
      } else {
        Expression(c.map { toExpression(it as Value, true) })
      }
    }
    is HashMap<*, *> -> @Suppress("UNCHECKED_CAST") Expression(c as HashMap<String, Value>)
    else -> throw MapboxStyleException("Unsupported value in expression: ${value.toJson()}")
  }
}

/** A match label is written bare: ["literal", [a, b]] becomes [a, b]. */
internal fun wrapMatchLabel(label: Expression): Expression {
  val list = label.contents as? List<*> ?: return label
  if (list.size == 2 && (list[0] as? Value)?.contents == "literal") {
    return list[1] as? Expression ?: label
  }
  return label
}
