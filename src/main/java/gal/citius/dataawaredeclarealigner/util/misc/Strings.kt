package gal.citius.dataawaredeclarealigner.util.misc

import kotlin.reflect.KProperty

/** Replaces the last occurrence of [old] by [new]; the string is unchanged if [old] does not occur. */
fun String.replaceLast(old: String, new: String): String {
    val index = lastIndexOf(old)
    return if (index < 0) this else replaceRange(index, index + old.length, new)
}

/** Formats a number with a metric prefix (k, M, G, ...) and two decimals, followed by [unit]. */
fun Number.toHumanReadable(unit: String = ""): String {
    var value = toDouble()
    var prefix = 0
    val prefixes = " kMGTPE"
    while (kotlin.math.abs(value) >= 1000 && prefix < prefixes.length - 1) {
        value /= 1000
        prefix++
    }
    return "%.2f %s%s".format(value, prefixes[prefix].toString().trim(), unit).trimEnd()
}

/**
 * Wraps escaped HTML [text] so that no line is longer than [maxLineLength] characters, starting
 * with [currentLineLength] characters already on the line. An entity (`&amp;`) counts as one
 * character, a tag as none, and a [lineBreak] already in the text resets the count. Returns the
 * wrapped text and the length of its last line.
 */
@JvmName("maxLineLengthHTMLOf")
fun maxLineLengthHTML(text: String, maxLineLength: Int, currentLineLength: Int = 0, lineBreak: String = "<br/>"): Pair<String, Int> {
    val sb = StringBuilder()
    var length = currentLineLength
    var i = 0
    while (i < text.length) {
        val br = listOf(lineBreak, "<br/>").firstOrNull { text.startsWith(it, i) }
        if (br != null) {
            sb.append(br)
            i += br.length
            length = 0
            continue
        }
        val end = when (text[i]) {
            '<' -> text.indexOf('>', i).let { if (it < 0) i else it }
            '&' -> text.indexOf(';', i).let { if (it < 0 || text.substring(i + 1, it).any { c -> c.isWhitespace() }) i else it }
            else -> i
        }
        val isTag = text[i] == '<' && end > i
        if (!isTag) {
            if (length >= maxLineLength) {
                sb.append(lineBreak)
                length = 0
            }
            length++
        }
        sb.append(text, i, end + 1)
        i = end + 1
    }
    return sb.toString() to length
}

fun String.maxLineLengthHTML(maxLineLength: Int, currentLineLength: Int = 0, lineBreak: String = "<br/>"): Pair<String, Int> =
    maxLineLengthHTML(this, maxLineLength, currentLineLength, lineBreak)

/** A property handed to better-parse's `provideDelegate` outside a delegated property; only its name is read. */
val FakeProperty: KProperty<*> = ::FakeProperty
