/*
 * Represents map style expressions as Value trees. A literal wraps a single scalar, list or map.
 * An operation becomes a list whose first element is the operator string, followed by the argument
 * expressions. The builders collect arguments, and build() turns them into an Expression. The
 * companion factories wrap common operators such as get, all, interpolate, rgba and zoom. parse
 * goes the other way, turning JSON text into an expression through Value.fromJson and
 * valueToExpression.
 */
package expression

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.Value
import com.mapbox.maps.MapboxStyleException
import utils.ColorUtils
import utils.ValueWrapper
import utils.valueToExpression
import utils.wrapMatchLabel

internal class Expression : Value {

    /**
     * Raw payload kept beside the Value; it stays null for operations other than "literal".
     */
    private var value: Any? = null

    private constructor(value: Double) : super(value) {
        this.value = value
    }

    private constructor(value: Long) : super(value) {
        this.value = value
    }

    private constructor(value: String) : super(value) {
        this.value = value
    }

    private constructor(value: Boolean) : super(value) {
        this.value = value
    }

    /**
     * Each element is wrapped by ValueWrapper before reaching the Value superclass, while value
     * keeps the unwrapped list.
     */
    constructor(value: List<Any>) : super(value.map { ValueWrapper.wrap(it) }) {
        this.value = value
    }

    constructor(value: HashMap<String, Value>) : super(value) {
        this.value = value
    }

    /**
     * For a "literal" operation, value copies the last argument's payload, so literalObject
     * results carry their map; a "literal" with no arguments makes last() throw
     * NoSuchElementException.
     */
    private constructor(operation: Operation) : super(operation.toList()) {
        if (operation.operator == "literal") {
            value = (operation.arguments.last() as Expression).value
        }
    }

    internal abstract class Operation constructor(val operator: String) {
        val arguments: ArrayList<Expression> = ArrayList()
        open fun build(): Expression {
            // A match is rebuilt in a fresh builder so that labels can be wrapped; for arguments
            // input, "a", 1, "b", 2, 0 the indices 1 and 3 are wrapped and index 5 is left as is.
            if (operator == "match") {
                val b = CallBuilder("match")
                arguments.forEachIndexed { index, it ->
                    var e = it
                    // Labels sit at odd positions; the last argument is the fallback
                    if (index % 2 == 1 && index != arguments.size - 1) {
                        e = wrapMatchLabel(e)
                    }
                    b.addExpression(e)
                }
                // Expression(b) takes the operation constructor directly, so build() is not
                // re-entered for the new builder.
                return Expression(b)
            }
            return Expression(this)
        }

        /**
         * Produces the array form ["operator", arg1, arg2, ...] that the Value superclass is built
         * from.
         */
        fun toList(): List<Value> {
            val list = ArrayList<Value>()
            list.add(Value(operator))
            list.addAll(arguments)
            return list
        }
    }

    /**
     * Each add method appends one argument in call order and returns the same builder for
     * chaining; configure runs a block against it.
     */
    internal open class CallBuilder constructor(operator: String) : Operation(operator) {
        @Suppress("unused")
        fun addExpression(expression: Expression): CallBuilder {
            arguments.add(expression)
            return this
        }

        @Suppress("unused")
        fun addZoom(): CallBuilder {
            arguments.add(zoom())
            return this
        }

        fun addNumber(value: Double): CallBuilder {
            arguments.add(literalNumber(value))
            return this
        }

        fun addInteger(value: Long): CallBuilder {
            arguments.add(literalInteger(value))
            return this
        }

        fun configure(block: CallBuilder.() -> Unit): CallBuilder {
            block()
            return this
        }
    }

    /**
     * Adds linear() so an interpolation type can be appended before the stops.
     */
    internal class InterpolateBuilder constructor(operator: String) : CallBuilder(operator) {
        @Suppress("unused")
        fun addLinear(): InterpolateBuilder {
            arguments.add(linear())
            return this
        }
    }

    internal class ImageBuilder constructor() : CallBuilder("image")

    companion object {
        /**
         * ColorUtils.toRgbaArray yields four floats, passed in index order as the four rgba
         * arguments.
         */
        fun fromColor(color: Int): Expression {
            val colors: FloatArray = ColorUtils.toRgbaArray(color)
            return rgbaValues(
                literalNumber(colors[0].toDouble()),
                literalNumber(colors[1].toDouble()),
                literalNumber(colors[2].toDouble()),
                literalNumber(colors[3].toDouble())
            )
        }

        @JvmStatic
        fun parse(expression: String): Expression {
            // An error in the parse result is thrown, a present value is converted
            val expected: Expected<String, Value>? = Value.fromJson(expression)
            // A null result, or one holding neither an error nor a value, falls through to the
            // exception below.
            if (expected != null) {
                expected.error?.let { throw MapboxStyleException(it) }
                expected.value?.let { return valueToExpression(it) }
            }
            throw MapboxStyleException("No expression in $expression")
        }

        /**
         * Builds ["get", key] for reading a feature property.
         */
        fun getProperty(key: String): Expression {
            return getValues(literalString(key))
        }

        fun getValues(vararg arguments: Expression): Expression {
            val b = CallBuilder("get")
            arguments.forEach { b.addExpression(it) }
            return b.build()
        }

        /**
         * The block fills a fresh "all" builder before build() is called.
         */
        internal fun all(block: CallBuilder.() -> Unit): Expression {
            return CallBuilder("all")
                .apply(block)
                .build()
        }

        fun interpolate(block: InterpolateBuilder.() -> Unit): Expression {
            return InterpolateBuilder("interpolate")
                .apply(block)
                .build()
        }

        @Suppress("unused")
        fun linear(): Expression {
            return CallBuilder("linear").build()
        }

        @Suppress("unused")
        fun literalNumber(value: Double): Expression {
            return Expression(value)
        }

        @Suppress("unused")
        fun literalInteger(value: Long): Expression {
            return Expression(value)
        }

        fun literalString(value: String): Expression {
            return Expression(value)
        }

        fun literalBoolean(value: Boolean): Expression {
            return Expression(value)
        }

        /**
         * Each map value is wrapped by ValueWrapper, giving ["literal", map], and the literal
         * constructor stores the map as the payload.
         */
        fun literalObject(value: HashMap<String, Any>): Expression {
            var inner = HashMap<String, Value>()
            value.forEach {
                inner[it.key] = ValueWrapper.wrap(it.value)
            }
            return CallBuilder("literal")
                .addExpression(Expression(inner))
                .build()
        }

        fun rgba(block: CallBuilder.() -> Unit): Expression {
            return CallBuilder("rgba")
                .apply(block)
                .build()
        }

        /**
         * Arguments are added in the order given, and their count is not checked.
         */
        fun rgbaValues(vararg arguments: Expression): Expression {
            val b = CallBuilder("rgba")
            arguments.forEach { b.addExpression(it) }
            return b.build()
        }

        /**
         * An operation with no arguments, serialised as ["zoom"].
         */
        fun zoom(): Expression {
            return CallBuilder("zoom")
                .build()
        }
    }
}
