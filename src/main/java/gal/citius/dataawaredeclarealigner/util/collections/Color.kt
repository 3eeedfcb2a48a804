package gal.citius.dataawaredeclarealigner.util.collections

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * An RGB color, each channel in 0..255.
 */
data class Color(val r: Int, val g: Int, val b: Int) {

    /** The color as an HTML hex string, e.g. "#00ff00". */
    fun toHex(): String = "#%02x%02x%02x".format(r, g, b)

    companion object {
        val logger = KotlinLogging.logger {}

        fun fromJavaColor(color: java.awt.Color): Color = Color(color.red, color.green, color.blue)
    }
}
