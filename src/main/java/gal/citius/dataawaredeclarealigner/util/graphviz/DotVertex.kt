/*
 * Elements that append their DOT text to a shared StringBuilder at a tab indent.
 */
package gal.citius.dataawaredeclarealigner.util.graphviz

interface DotVertex {
    fun dot(sb: StringBuilder, indent: Int, leadingWhitespace: Boolean = false, singleLine: Boolean = false)
}
