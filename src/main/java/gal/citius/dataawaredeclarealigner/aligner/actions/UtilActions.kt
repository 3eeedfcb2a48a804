/*
 * Splits parenthesised text after commas once a line grows long enough, indenting each new line by
 * the current parenthesis depth.
 */
package gal.citius.dataawaredeclarealigner.aligner.actions

fun String.parenthesisToIndentedNewlineStringHtml(minLineLength: Int = 50) =
    parenthesisToIndentedNewlineString(this, "&nbsp;&nbsp;", """<br align="left"/>""", minLineLength) +
            """<br align="left"/>"""

fun parenthesisToIndentedNewlineString(s: String, indent: String = "  ", newline: String = "\n", minLineLength: Int = 10): String {
    val sb = StringBuilder()
    var indentLevel = 0

    var lineLength = 0
    s.forEach {
        when (it) {
            '(' -> {
                sb.append(it)
                indentLevel++
            }
            ')' -> {
                sb.append(it)
                indentLevel--
            }
            ',' -> {
                sb.append(it)
                // A comma breaks the line only when more than minLineLength characters come before
                // it on that line; with the default of 10, eleven earlier characters trigger a
                // break.
                if (lineLength > minLineLength) {
                    sb.append(newline)
                    sb.append(indent.repeat(indentLevel))
                    // Minus one because lineLength++ counts the comma, e.g. level 2 with two-space
                    // indent gives 3, then 4.
                    lineLength = indentLevel * indent.length - 1
                }
            }
            else -> sb.append(it)
        }
        // Every character counts, parentheses and the comma too.
        lineLength++
    }
    return sb.toString()
}
