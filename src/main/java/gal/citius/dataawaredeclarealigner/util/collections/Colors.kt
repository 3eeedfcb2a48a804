package gal.citius.dataawaredeclarealigner.util.collections

import gal.citius.dataawaredeclarealigner.aligner.AlignerState
import gal.citius.dataawaredeclarealigner.alignment.AlignmentMoveKind
import gal.citius.dataawaredeclarealigner.log.EventAttribute
import gal.citius.dataawaredeclarealigner.model.Constraint
import gal.citius.dataawaredeclarealigner.smt.toPrettyString
import gal.citius.dataawaredeclarealigner.util.graphviz.Gv
import gal.citius.dataawaredeclarealigner.util.misc.lazySingle
import gal.citius.dataawaredeclarealigner.util.misc.maxLineLengthHTML

import io.ksmt.KContext
import io.ksmt.expr.KApp
import io.ksmt.expr.KExpr
import io.ksmt.sort.KSort

import kotlin.math.absoluteValue
import kotlin.math.pow
import kotlin.reflect.KClass

/**
 * A palette of colors for the common use cases of data-aware declarative alignments.
 */

/** Color palette for the event attributes based on their values in a trace alignment */
val DATA_ATTRIBUTE_VALUE_COLORS: Map<KClass<out EventAttribute<*, *>>, Color> by lazySingle {
    generateColorPalette(EventAttribute.SUPPORTED)
}

/** Color palette for the event attributes based on their kind in a trace alignment. */
val SORT_COLORS: Map<KClass<out KSort>, Color> by lazySingle {
    KContext().use { ctx ->
        val sortClasses = EventAttribute.SUPPORTED.mapTo(mutableSetOf()) { EventAttribute.default(it).sort(ctx)::class }
        generateColorPalette(sortClasses)
    }
}

/** Color palette for the constraint classes. */
val CONSTRAINT_COLORS: Map<KClass<Constraint>, Color> by lazySingle {
    generateColorPalette(Constraint.allClasses)
}

val SAT_TEST_RESULT_COLORS: Map<AlignerState.SatTestResult, Color> by lazySingle {
    // Reversed, so the last entry gets hue 0 and the first entry gets the last hue assigned.
    generateColorPalette(AlignerState.SatTestResult.entries.reversed())
}

/** Colors to encode the "kind" of alignment move performed in a given step */
val MOVE_KIND_COLORS: Map<AlignmentMoveKind, Color> by lazySingle {
    generateColorPalette(AlignmentMoveKind.entries)
}

/**
 * Generates a sequence of distinct colors by repeatedly halving the hue interval,
 * and uses [java.awt.Color.getHSBColor] to convert HSB to RGB.
 */
fun generateColorPalette(
    saturation: Float = 1f,
    brightness: Float = .5f,
): Sequence<Color> = run {

    // Hue is step / 2^multiplier, so (1, 2) gives 0.25 and (3, 3) gives 0.375.
    data class Generated(val step: Int, val multiplier: Int) {

        /**
         * Steps through every fraction with denominator 2^multiplier, then moves to the next power
         * of two: (1, 1) goes to (0, 2).
         */
        fun next(): Generated = copy(step = step + 1).run {
            if (step >= (2.0.pow(multiplier)).toInt())
                Generated(0, multiplier + 1)
            else
                this
        }

        fun toHue(): Float {
            return step * 0.5f.pow(multiplier)
        }

        /**
         * Halves numerator and denominator while the step is even, so (2, 4) becomes (1, 3). Every
         * (0, k) reduces to (0, 0).
         */
        fun simplified(): Generated? {
            val num = step
            val den = multiplier
            return if (num % 2 == 0 && den > 0) {
                Generated(num / 2, den - 1)
            } else null
        }

        fun simplifiedRec() = generateSequence(this) { it.simplified() }.last()
    }

    val prevHues = mutableSetOf<Generated>()
    val generated = Generated(0, 0)
    prevHues.add(generated)
    // The sequence is infinite, so callers must bound it with take.
    generateSequence(generated) { gen ->
        var newGen = gen.next()
        // Compares in lowest terms so a hue already emitted with a smaller denominator is skipped.
        // The order runs 0, 0.5, 0.25, 0.75, 0.125, and so on, with each new hue halfway between
        // earlier ones.
        while (prevHues.contains(newGen.simplifiedRec())) {
            newGen = newGen.next()
        }
        prevHues += newGen
        Color.logger.debug { "Generated new color! ${newGen.toHue()}" }
        newGen
    }.map {

        val hsbColor = java.awt.Color.getHSBColor(it.toHue(), saturation, brightness)
        Color.fromJavaColor(hsbColor)
    }
}

/**
 * Assigns to each of the given kinds a distinct color taken from [generateColorPalette].
 */
fun <T> generateColorPalette(kinds: Collection<T>,
                             saturation: Float = 1f,
                             brightness : Float = .5f): Map<T, Color> = run {
    kinds.zip(generateColorPalette(saturation, brightness).take(kinds.size).toList()).toMap()
}

/** Generates a map to assign colors to any object in a predictable way using their hash. */
fun <K> predictableColorPalette(saturation: Float = 1f,
                                brightness : Float = .5f): Map<K, Color> {
    val cache = mutableMapOf<K, Color>()
    return object : Map<K, Color> by cache {
        val num_colors_chunk = 32
        val availableColorSet = generateColorPalette(saturation, brightness).take(num_colors_chunk).toList()

        // Unknown keys get a color chosen by hash, remembered for later lookups
        override fun get(key: K): Color {
            // Map queries other than get only see keys that were already looked up.
            if (cache.containsKey(key)) return cache[key]!!
            // A key's color depends only on its hash, so separate palettes give equal keys the
            // same color. Different keys may share one of the 32 colors.
            val color = availableColorSet[key.hashCode().absoluteValue % num_colors_chunk]
            cache[key] = color
            return color
        }
    }
}

//////////////////////////////////////////////////////////
//                Color HTML utilities                  //
//////////////////////////////////////////////////////////
fun Any.fontColorHtmlFor(saturation: Float = 1f, brightness : Float = .5f) : String {
    return fontColorHtmlFor(predictableColorPalette(saturation, brightness))
}

fun <K> K.fontColorHtmlFor(palette : Map<K, Color>) : String {
    // Blank text is replaced so the font tag never renders empty.
    return palette[this]!!.toHex().let { "<font color=\"$it\">${Gv.escapeHtml(this.toString()).ifBlank { "BLANK!" }}</font>" }
}

fun KExpr<*>.colorizeKExprHtml(warn : Boolean = false, maxLineLength : Int = 80): String {

    val colorsGen = predictableColorPalette<KClass<*>>()

    // index is how much of expr's pretty string has been emitted. argIndex is the next argument to
    // search for in the rest.
    data class State(val expr: KExpr<*>, val index: Int = 0, val argIndex: Int = 0)

    fun KExpr<*>.myToString(): String = toPrettyString()

    val privateSb = StringBuilder()
    var currentLineLength = 0
    fun append(text : String, isTag : Boolean = false) {
        // Markup is not counted towards the line width. A negative maxLineLength turns wrapping
        // off.
        if (!isTag && maxLineLength >= 0) {
            val (str, len) =
                maxLineLengthHTML(text, maxLineLength, currentLineLength, "<br align=\"left\"/>")
            privateSb.append(str)
            currentLineLength = len
        } else
            privateSb.append(text)
    }

    val statesToProcess = mutableListOf(State(this))
    while (statesToProcess.isNotEmpty()) {
        val (e, i, a) = statesToProcess.removeAt(statesToProcess.size-1)
        // get always returns a color, so this never fails.
        val myColor = colorsGen[e::class]!!
        val curRemString = e.myToString().substring(i)
        val args = if (e is KApp<*,*>) e.args else emptyList()
        if (a >= args.size) {
            append("<font color=\"${myColor.toHex()}\">", true)
            append(Gv.escapeHtml(curRemString))
            append("</font>", true)
        } else {
            var nextArgIndex = a
            var nextArg : KExpr<*>
            var nextArgString : String
            var offsetToProcess: Int
            do {
                nextArg = args[nextArgIndex]
                nextArgString = nextArg.myToString()
                // Arguments are located by text search. An argument whose text is not found is
                // skipped.
                offsetToProcess = curRemString.indexOf(nextArgString)
                if (offsetToProcess == -1 && warn) Color.logger.warn { "Could not find arg ${nextArgIndex} in $e" }
                if (offsetToProcess == -1) nextArgIndex++
            } while (offsetToProcess == -1 && nextArgIndex < args.size)
            if (offsetToProcess > -1) {
                val html = Gv.escapeHtml(curRemString.substring(0, offsetToProcess))
                if (html.isNotEmpty()) {
                    append("<font color=\"${myColor.toHex()}\">", true)
                    append(html)
                    append("</font>", true)
                }
                // The parent's continuation is pushed before the argument, so the argument is
                // popped and written first.
                statesToProcess.add(State(e, i + offsetToProcess + nextArgString.length, nextArgIndex + 1))
                statesToProcess.add(State(nextArg))
            } else {
                // No argument is found in the rest, so the rest is written as this expression's text
                statesToProcess.add(State(e, i, args.size))
            }
        }
    }

    return privateSb.toString()
}
