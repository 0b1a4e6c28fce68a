/*
 * Adapts four slider builder types to the common SliderAdapter interface. Each extension returns
 * an anonymous adapter that holds the builder and forwards every call to it. Reads and writes
 * therefore act on the builder's current state, and no copy is kept. Null bounds in setRange and
 * setLimits leave that bound as it was.
 */
package app.slider

import hbslider.HbSlider
import kbslider.KbSlider
import uaslider.UaSlider
import waslider.WaSlider

/**
 * Uses only the builder's defaults.
 */
fun defaultSlider(): UaSlider = UaSlider.Builder().build()

fun UaSlider.Builder.adapterForUa(): SliderAdapter = object : SliderAdapter {
    // Read from the builder on every access, not cached.
    override val position: Int
        get() = this@adapterForUa.getPosition()

    override fun setPosition(index: Int) {
        // apply here runs on the adapter object and its return value is discarded, so it only
        // scopes the call.
        apply { this@adapterForUa.setPosition(index) }
    }

    // E.g. setRange(null, 10f) calls only setRangeMax(10f).
    override fun setRange(min: Float?, max: Float?) {
        apply {
            min?.let { this@adapterForUa.setRangeMin(it) }
            max?.let { this@adapterForUa.setRangeMax(it) }
        }
    }

    // Limits use builder setters separate from the range, with the same null handling.
    override fun setLimits(min: Float?, max: Float?) {
        apply {
            min?.let { this@adapterForUa.setLimitMin(it) }
            max?.let { this@adapterForUa.setLimitMax(it) }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        apply { this@adapterForUa.setEnabled(enabled) }
    }
}

/**
 * Forwards exactly as the UaSlider adapter does, to the KbSlider builder.
 */
fun KbSlider.Builder.adapterForKb(): SliderAdapter = object : SliderAdapter {
    override val position: Int
        get() = this@adapterForKb.getPosition()

    override fun setPosition(index: Int) {
        apply { this@adapterForKb.setPosition(index) }
    }

    override fun setRange(min: Float?, max: Float?) {
        apply {
            min?.let { this@adapterForKb.setRangeMin(it) }
            max?.let { this@adapterForKb.setRangeMax(it) }
        }
    }

    override fun setLimits(min: Float?, max: Float?) {
        apply {
            min?.let { this@adapterForKb.setLimitMin(it) }
            max?.let { this@adapterForKb.setLimitMax(it) }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        apply { this@adapterForKb.setEnabled(enabled) }
    }
}

/**
 * Same forwarding, to the HbSlider builder.
 */
fun HbSlider.Builder.adapterForHb(): SliderAdapter = object : SliderAdapter {
    override val position: Int
        get() = this@adapterForHb.getPosition()

    override fun setPosition(index: Int) {
        apply { this@adapterForHb.setPosition(index) }
    }

    override fun setRange(min: Float?, max: Float?) {
        apply {
            min?.let { this@adapterForHb.setRangeMin(it) }
            max?.let { this@adapterForHb.setRangeMax(it) }
        }
    }

    override fun setLimits(min: Float?, max: Float?) {
        apply {
            min?.let { this@adapterForHb.setLimitMin(it) }
            max?.let { this@adapterForHb.setLimitMax(it) }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        apply { this@adapterForHb.setEnabled(enabled) }
    }
}

/**
 * Same forwarding, to the WaSlider builder.
 */
fun WaSlider.Builder.adapterForWa(): SliderAdapter = object : SliderAdapter {
    override val position: Int
        get() = this@adapterForWa.getPosition()

    override fun setPosition(index: Int) {
        apply { this@adapterForWa.setPosition(index) }
    }

    override fun setRange(min: Float?, max: Float?) {
        apply {
            min?.let { this@adapterForWa.setRangeMin(it) }
            max?.let { this@adapterForWa.setRangeMax(it) }
        }
    }

    override fun setLimits(min: Float?, max: Float?) {
        apply {
            min?.let { this@adapterForWa.setLimitMin(it) }
            max?.let { this@adapterForWa.setLimitMax(it) }
        }
    }

    // As in the other adapters, the enabled flag lives only on the builder.
    override fun setEnabled(enabled: Boolean) {
        apply { this@adapterForWa.setEnabled(enabled) }
    }
}
